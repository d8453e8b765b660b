/*
 * Activity with no layout of its own; it only shows a dialog to create a new context or rename an
 * existing one. An int id under INTENT_EXTRA_CONTEXT_ID that resolves to a context selects edit
 * mode and pre-fills the name; otherwise a new context is added. The OK button is rewired once the
 * dialog is shown, so a failed check keeps the dialog open. On success the context is saved, its
 * id is returned with RESULT_OK, and the activity finishes. Cancel or back finishes without
 * setting a result.
 */
package com.melrator.viira_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.DataModel;

public class AddOrEditContext extends Activity {

    private AlertDialog _alertDialog;
    private EditText _nameField;
    private TextView _errorField;
    private DataModel _dataModel;
    /**
     * Key for the context id, read from the starting intent for edit mode and written to the
     * result intent after saving.
     */
    public static String INTENT_EXTRA_CONTEXT_ID = "EDIT_TAG";
    /**
     * A null here means add mode, whether no id was passed or the lookup by id gave null.
     */
    private Context_Viira _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _dataModel = DataModel.getInstance(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(AddOrEditContext.INTENT_EXTRA_CONTEXT_ID)) {
            int tagId = getIntent().getExtras().getInt(AddOrEditContext.INTENT_EXTRA_CONTEXT_ID);
            _context = DataModel.getInstance(this).findContextById(tagId);
        }
        View new_context_view = getLayoutInflater().inflate(R.layout.new_context, null);

        _nameField = (EditText)new_context_view.findViewById(R.id.add_context_name);
        _errorField = (TextView)new_context_view.findViewById(R.id.error_message_text);
        if (isEditMode()) {
        	_nameField.setText(_context.getName());
        }

        _alertDialog = new AlertDialog.Builder(this)
                .setView(new_context_view)
                .setTitle(isEditMode() ? R.string.edit_context_label : R.string.label_new_context)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                AddOrEditContext.this.finish();
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                AddOrEditContext.this.finish();
                            }
                        }).create();

        // Exposes onClick() handler for positive button in such
        // way that we can disable the dialog from closing if
        // necessary.
        _alertDialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The positive button can only be fetched once the dialog is shown, which
                        // is why this runs in the show listener.
                        Button button = _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onOkClicked();
                            }
                        });
                    }
                });

        // Show the keyboard when the name field gets focus
        _nameField.setOnFocusChangeListener(
                new EditText.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Forces the soft keyboard open in the dialog's window whenever the
                            // name field gains focus.
                            _alertDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

        // The keyboard's Done action acts like the OK button
        _nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    onOkClicked();
                    return true;
                }
                return false;
            }
        });

        _alertDialog.show();
        // Focus is requested after show(), so the focus listener above runs and the keyboard
        // appears.
        _nameField.requestFocus();

    }

    /**
     * Validates the entered name and saves the context, keeping the dialog open on error.
     */
    private void onOkClicked() {
        String contextName = getContextNameFromUi();
        Context_Viira sameName = _dataModel.findContextByName(contextName);

        // The check runs on the trimmed and stripped name, so a name of only spaces is reported as
        // empty and the dialog stays open.
        if (contextName.equals("")) {
            setErrorMessage(getString(R.string.warning_empty_context_name));
        }
        else if (sameName != null && sameName != _context) {
        	setErrorMessage(getString(R.string.warning_duplicate_context_name));
        }
        else {
	        save();
	        _alertDialog.dismiss();
	        finish();
        }
    }

    private String getContextNameFromUi() {
    	String origContextName = _nameField.getText().toString().trim();
        // Validation, addNewContext and updateContext all reread the name through this method, so
        // they all see the same trimmed and stripped value.
        return Util.stripSurrogateCodePoints(origContextName);
    }

    private boolean isEditMode() {
        return _context != null;
    }

    private void save() {
        if (_context == null) {
            addNewContext();
        } else {
            updateContext();
        }
    }

    private boolean addNewContext() {
        String contextName = getContextNameFromUi();
        // The id is read from the new context only after addNewContext, and the result intent
        // carries it back to the caller.
        Context_Viira context = new Context_Viira(contextName);
        DataModel.getInstance(this).addNewContext(context);
        Intent i = new Intent();
        i.putExtra(INTENT_EXTRA_CONTEXT_ID, context.getId());
        setResult(RESULT_OK, i);
        return true;
    }

    private void updateContext() {
        String newName = getContextNameFromUi();
        // The new Context_Viira only carries the new name; it is passed together with the existing
        // context to the data model's updateContext, and the result returns the existing context's id.
        Context_Viira updatedContext = new Context_Viira(newName);
        _dataModel.updateContext(_context, updatedContext);
        Intent i = new Intent();
        i.putExtra(INTENT_EXTRA_CONTEXT_ID, _context.getId());
        setResult(RESULT_OK, i);
    }
    
    /**
     * The error text is shown inside the dialog and stays visible until a later attempt succeeds
     * and the dialog closes.
     */
    private void setErrorMessage(String errorMessage) {
    	_errorField.setText(errorMessage);
    	_errorField.setVisibility(View.VISIBLE);
    }

}
