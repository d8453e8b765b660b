/*
 * Provides a text field and an add button that hand a typed task name to the hosting activity
 * through QuickAddListener. Both the button and the keyboard's Done or Enter action lead to
 * fireNewTaskAdded, which checks the state manager, notifies the listener, then clears the field
 * and returns focus and the soft keyboard to it for the next entry. onAttach must run before a
 * name is submitted, since it supplies the listener and the activity used for the buy-now dialog.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.viira_android.model.ViiraStateManager;

public class QuickAddFragment extends Fragment {

	private QuickAddListener _listener;
	private EditText _editField;
	private Button _addButton;
	private Activity _activity;
	private ViiraStateManager _stateManager;
	

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
	    // Inflate the layout for this fragment
	    View view = inflater.inflate(R.layout.quick_add_fragment, container, false);
	    _addButton = (Button) view.findViewById(R.id.quick_add_button);
	    _editField = (EditText) view.findViewById(R.id.quick_add_edit_field);
	    _editField.setOnEditorActionListener(new QuickAddEditorActionListener());
	    _addButton.setOnClickListener(new AddButtonClickListener());
	    _stateManager = ViiraApp.getInstance().getStateManager();
	    return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement QuickAddListener leaves the listener null; names are then
		// dropped, though the field is still cleared.
		if (activity instanceof QuickAddListener) {
			_listener = (QuickAddListener) activity;
		}
		_activity = activity;
	}

	public class AddButtonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			String newTaskName = _editField.getText().toString();
			// A blank or whitespace-only name is refused with a dialog; any other name is passed
			// on untrimmed.
			if ((newTaskName == null) || "".equals(newTaskName.trim())) {
				AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();
				alertDialog.setTitle("Invalid Task Name");
				alertDialog.setMessage("Please enter a task name");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { } 
				});
				alertDialog.show();
				return;
			}
			fireNewTaskAdded(newTaskName); 
		}
	}

	private class QuickAddEditorActionListener implements TextView.OnEditorActionListener {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Reacts to the Done action or to an Enter key-down, so one press submits once. Blank
			// names are silently ignored, but the event is still reported as handled.
			if (EditorInfo.IME_ACTION_DONE == actionId ||
	        		(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
				handled = true; 
				String newTaskName = _editField.getText().toString();
				if ((newTaskName != null) && !"".equals(newTaskName.trim())) {
					fireNewTaskAdded(newTaskName);
				}
	        }			
			return handled;
		}
	}

	private void fireNewTaskAdded(String newTaskName) {
		// When the state manager refuses, the field keeps its text and only the buy-now prompt
		// shows.
		if (!_stateManager.canCreateNewTask()) {
			Util.showBuyNowDialog(_activity, Util.OBJECT_TYPE_TASK);
		} else {
			if (_listener != null) {
				_listener.newTaskAdded(newTaskName);
			}
			_editField.setText("");
			_editField.setFocusable(true);
			_editField.setFocusableInTouchMode(true); // This is a *must* or else editField won't receive focus in the next (and all future) tries to input a new task.
			inputFieldRequestFocus();
		}
	}

	private void inputFieldRequestFocus() {
		_editField.requestFocus();
		// Asks for the soft keyboard to be shown so the next name can be typed straight away.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
}
