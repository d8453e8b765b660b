/*
 * Shows the tasks linked to contacts as a list ordered by each task's contact attachment order.
 * From this list the user can open a task, create a new one from a picked contact, delete
 * completed tasks, or reorder them. updateUI rebuilds the whole list from the data model on create
 * and on every resume, while batches from the app's change agent are applied to the current
 * adapter on the UI thread. Creating a task runs several steps in order: a quota check, a
 * READ_CONTACTS request if needed, the system contact picker, then EditTask. Reorder mode is a
 * flag that makes item taps select a row, which the reorder panel's buttons then move through
 * ReorderDelegate, with this activity as the executor whose swapTaskOrder exchanges order values.
 */
package com.melrator.viira_android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melrator.viira_android.adapters.TaskListItemAdapter;
import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContactAttachment;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.ui.UiUtil;
import com.melrator.viira_android.view.DataChangeAgent;

import java.util.List;

public class ContactTasks extends AbstractSyncNotifiableActivity
	implements AdapterView.OnItemClickListener, 
				ReorderDelegate.TaskReorderExecutor,
				ReorderPanelFragment.ReorderPanelListener,
				DataChangeAgent.DataChangeListener {

	/**
	 * Request code that onActivityResult matches to recognise the contact picker's result.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	private DataModel _dataModel;
	/**
	 * Set by enterReorderMode and cleared by exitReorderMode; while true, list taps select a row
	 * to move instead of opening the task.
	 */
	private boolean _isReorderMode;
	
	private ViiraStateManager _stateManager;
	/**
	 * One shared instance both sorts the adapter and places newly added tasks in addTaskToView, so
	 * the two orderings always agree.
	 */
	private ContactTasksOrderComparer _viewComparator = ContactTasksOrderComparer.getInstance();
	/**
	 * The list taken from the data model at the last updateUI and handed to the adapter;
	 * onItemClick indexes it by position and isTaskInView searches it.
	 */
	private List<Task> _contactTasks;
	private ListView _listView;

	/**
	 * Sent with the READ_CONTACTS request and matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_READ_CONTACTS = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_tasks);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		setTitle(R.string.contact_tasks);
		
		_dataModel = ViiraApp.getInstance().getDataModel();
		_stateManager = ViiraApp.getInstance().getStateManager();
		
		_listView = (ListView)findViewById(R.id.view_task_list); 
		_listView.setSmoothScrollbarEnabled(true);
		_listView.setOnItemClickListener(this);
		_listView.setCacheColorHint(Util.getBackgroundColor());
		
		View reorderPanelView = (View) findViewById(R.id.reorder_panel);
		// The reorder panel starts hidden, and only enterReorderMode shows it.
		reorderPanelView.setVisibility(View.GONE);

		// The list and adapter are built before the listener is registered, because the filter's
		// isTaskInView and onDataChanged both read _contactTasks and the adapter.
		updateUI();

		// The filter passes any added contact task and any change to a task already listed, so a
		// listed task that stops being a contact task still arrives as an update and can be
		// removed.
		ViiraApp.getInstance().getChangeAgent().registerListener(this, new DataChangeAgent.DataMatchFilter() {
			@Override
			public boolean isMatch(int operationType, AbstractViiraObject object) {
				boolean matches = false;
				if (object instanceof Task) {
					Task task = (Task)object;
					if (operationType == DataChangeAgent.OPERATION_ADD && task.isContactTask()) {
						// Added contact tasks always match
						matches = true;
					} else if (isTaskInView(task)) {
						// Otherwise only tasks already in view match
						matches = true;
					}
				}
				return matches;
			}}, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_tasks, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected int getSyncMenuItemId() {
		return R.id.action_sync;
	}
	
	@Override
	protected void onResume() {
		// Rebuilds from the model every time the screen returns, for example from EditTask or
		// ViewTaskCard, replacing whatever the incremental updates produced.
		updateUI();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregistering stops the change agent from calling onDataChanged on a destroyed activity.
		ViiraApp.getInstance().getChangeAgent().unregisterListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In reorder mode a tap only records the row, and the redraw shows the selection that the
		// up and down buttons then act on.
		if(_isReorderMode) {
	        TaskListItemAdapter taskListItemAdapter = getTaskListItemAdapter();
			taskListItemAdapter.setIndexSelectedForReorder(position);
			taskListItemAdapter.notifyDataSetChanged();
		} else {
			Intent i = new Intent(ContactTasks.this, ViewTaskCard.class);
			// The tapped task is looked up by its position in _contactTasks, the list the adapter
			// was built from.
			i.putExtra("TASK_ID", _contactTasks.get(position).getId());
	        startActivity(i);
			overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
   		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
			case android.R.id.home: {	
				// Up navigation closes the screen with the closing animation and consumes the
				// event.
				finish();  		
				UiUtil.performClosingAnimation(this);
				return true;
			}
    		case R.id.new_contact_task: 
    			onNewContactTask();
    			break;
    		case R.id.menu_reorder:
    			enterReorderMode();
    			break;
			case R.id.delete_completed:
				onDeleteCompleted();
				break;
		}
		return false;
	}

	private void onNewContactTask() {
		// When the state manager refuses another task, the purchase dialog is shown and neither
		// the permission request nor the picker runs.
		if (!_stateManager.canCreateNewTask()) {
			Util.showBuyNowDialog(this, Util.OBJECT_TYPE_TASK);
			return;
		}
		
		// If READ_CONTACTS is already granted, the picker opens at once. Otherwise the answer
		// arrives in onRequestPermissionsResult, which opens the picker only when access is
		// granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			showContactPickerForResult();
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_CONTACTS},
					PERMISSION_REQUEST_READ_CONTACTS);
		}
	}
	
	private void showContactPickerForResult() {
		  // Picks from the contacts provider; the chosen contact's URI comes back to
		  // onActivityResult under CONTACT_PICKER_RESULT.
		  Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				  ContactsContract.Contacts.CONTENT_URI);
		  startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String permissions[],
	                                       @NonNull int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_REQUEST_READ_CONTACTS: {
	        	// Only one permission was requested, so exactly one granted result counts as
	        	// approval. Anything else, including the empty array Android gives for an
	        	// interrupted request, is treated as a denial.
	        	if (grantResults.length == 1
	        			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		showContactPickerForResult();
		        } else {
		        	// A denial only shows a snackbar, and its OK action does nothing beyond
		        	// dismissing it.
		        	Snackbar.make(this.findViewById(R.id.contact_tasks_main_layout), 
		        			R.string.contact_tasks_read_contact_tasks_permissions_denied, 
		        			Snackbar.LENGTH_LONG).setAction(
		        					android.R.string.ok, new View.OnClickListener() {
		        						@Override
		        						public void onClick(View v) {}}).show();
					}
	        }
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  switch (requestCode) {
	    case CONTACT_PICKER_RESULT:
	      // A cancelled pick returns without doing anything.
	      if (resultCode == RESULT_OK) {
	        Uri contactUri = data.getData();
	        // Only the lookup key and display name are read, and the lookup key is what is passed
	        // on as CONTACT_ID.
	        String[] projection={ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME};
	        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
	        // An empty cursor means the contact's details could not be read, so a toast is shown
	        // instead of opening the editor.
	        if (cursor.moveToFirst()){
	          int lookupKeyColumn=cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
	          final String lookupKey=cursor.getString(lookupKeyColumn);

	          int displayNameColumn=cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	          final String displayName=cursor.getString(displayNameColumn);
	          
		      // No task is created here; EditTask receives the contact's display name and lookup
		      // key to create it.
		      Intent newTaskIntent=new Intent(this, EditTask.class);
		      newTaskIntent.putExtra("CONTACT_DISPLAY_NAME", displayName);
		      newTaskIntent.putExtra("CONTACT_ID", lookupKey);
		      startActivity(newTaskIntent);
	        }else{              
	          Toast.makeText(this, "Unable to obtain contact details", Toast.LENGTH_LONG).show();                
	        }
	      }
	      break;
	  }
	}

	private void onDeleteCompleted() {
		        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		        myAlertDialog.setTitle(getString(R.string.dialog_delete_title));
		        myAlertDialog.setMessage(getString(R.string.dialog_delete_completed_qn));
		
		        // On confirmation, only completed tasks among those in _contactTasks are deleted,
		        // and the list is then rebuilt from the model.
		        myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		                // approved
		            	_dataModel.deleteAllCompleted(_contactTasks);
		        		updateUI();
		            }
		        });
		
		        myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		                // canceled                
		            	arg0.dismiss();
		            }
		        });

		        myAlertDialog.show();
	  }

	/**
	 * Builds a fresh adapter each time rather than refreshing the old one, so anything kept only
	 * in the previous adapter is dropped.
	 */
	private void updateUI() {
		_contactTasks = _dataModel.getContactTasks();
		
		TaskListItemAdapter adapter = new TaskListItemAdapter(
			this, 
			R.layout.task_list_item, 
			_contactTasks,
			_viewComparator);
		_listView.setAdapter(adapter);
	}
	
	private TaskListItemAdapter getTaskListItemAdapter() {
		return (TaskListItemAdapter)_listView.getAdapter();
	}

	private void enterReorderMode() {
		// Only the flag and the panel change here; the list stays as it is until a row is tapped.
		_isReorderMode = true;
		View reorderPanelView = findViewById(R.id.reorder_panel);
		reorderPanelView.setVisibility(View.VISIBLE);
	}

	private void exitReorderMode() {
		_isReorderMode = false;
		TaskListItemAdapter taskListItemAdapter = getTaskListItemAdapter();
		taskListItemAdapter.setIndexSelectedForReorder(-1); // clear any item selection previously made 
		View reorderPanelView = findViewById(R.id.reorder_panel);
		reorderPanelView.setVisibility(View.GONE);
	}

	@Override
	public void reorderUpClicked() {
		// A new delegate is made for each click around the current adapter, so it always works on
		// the adapter that updateUI installed most recently.
		ReorderDelegate reorderDelegate = new ReorderDelegate(this, getTaskListItemAdapter(), this);
		reorderDelegate.onUpClicked();
	}

	@Override
	public void reorderDownClicked() {
		ReorderDelegate reorderDelegate = new ReorderDelegate(this, getTaskListItemAdapter(), this);
		reorderDelegate.onDownClicked();
	}

	@Override
	public void reorderCloseClicked() {
		exitReorderMode();
	}

	@Override
	public void swapTaskOrder(Task task1, Task task2) {
		// A swap needs contact attachments on both tasks; if either task lacks one, nothing
		// changes.
		if(!task1.isContactTask() || !task2.isContactTask()) 
			return;
		
		TaskContactAttachment attach1 = task1.getContactAttachment();
		TaskContactAttachment attach2 = task2.getContactAttachment();

		// Exchanges the two order values, so orders 3 and 5 become 5 and 3. Both attachments are
		// then written back to the model so the comparator sees the new order.
		int temp = attach1.getContactTaskOrder();
		attach1.setContactTaskOrder(attach2.getContactTaskOrder());
		attach2.setContactTaskOrder(temp);
		
		_dataModel.updateContactAttachmentInModel(attach1);
		_dataModel.updateContactAttachmentInModel(attach2);
	}

	private boolean isTaskInView(Task task) {
		// A linear search using Task.equals, run by the change filter for every change that is not
		// an add of a contact task.
		boolean found = false;
		for (int i=0;i<_contactTasks.size();i++)
		{
			if (task.equals(_contactTasks.get(i)))
			{	
				found = true;
				break;
			}
		}
		return found;
	}
	
	@Override
	public void onDataChanged(final DataChangeAgent.DataChangeBatch filteredBatch) {
		// Adapter changes have to happen on the UI thread, so the whole batch is applied inside
		// this runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean somethingChanged = false;
				List<AbstractViiraObject> adds = filteredBatch.getAdds();
				for (int i=0;i<adds.size();i++)
				{
					AbstractViiraObject obj = adds.get(i);
					if (obj instanceof Task) {
						// Each added task goes into its sorted position instead of the whole list
						// being reloaded.
						addTaskToView((Task)obj);
						somethingChanged = true;
					}
				}
				
				List<AbstractViiraObject> updates = filteredBatch.getUpdates();
				for (int i=0;i<updates.size();i++)
				{
					AbstractViiraObject obj = updates.get(i);
					if (obj instanceof Task) {
						Task task = (Task)obj;

						// It can be updated and no longer be a contact task
						if (!task.isContactTask())
							removeTaskFromView(task);
						somethingChanged = true;
					}
				}
				
				List<AbstractViiraObject> deletes = filteredBatch.getDeletes();
				for (int i=0;i<deletes.size();i++)
				{
					AbstractViiraObject obj = deletes.get(i);
					if (obj instanceof Task) {
						removeTaskFromView((Task)obj);
						somethingChanged = true;
					}
				}
				
				if (filteredBatch.getUpdates().size() > 0) {
					somethingChanged = true;
				}
				
				// One notifyDataSetChanged redraws the list once for the whole batch.
				if (somethingChanged)
					((TaskListItemAdapter)getListViewAdapter()).notifyDataSetChanged();			
			}
		});
	}
	
	protected void removeTaskFromView(Task task) {
		((TaskListItemAdapter)_listView.getAdapter()).remove(task);
		
	}
	
	/**
	 * Inserts before the first item that sorts after the task and appends if none does, so tasks
	 * with equal order go after existing ones. For example, with orders 1, 3 and 5 a new task with
	 * order 4 is inserted at index 2.
	 */
	protected void addTaskToView(Task task) {
	    TaskListItemAdapter adapter = getListViewAdapter();
	    for (int i=0;i<adapter.getCount();i++)
	    {
	    	if (_viewComparator.compare(task, adapter.getTaskAt(i)) < 0)
	    	{
	    		adapter.insert(task, i);
	    		return;
	    	}
	    }
    	adapter.add(task);
	}

	private TaskListItemAdapter getListViewAdapter() {
	    return ((TaskListItemAdapter)_listView.getAdapter());
	}
}
