/*
 * Shows the model's email tasks in a list sorted by the order value on each task's email
 * attachment. Tapping a row opens the task card, and the menu can reorder rows or delete completed
 * tasks. updateUI rebuilds the list and a new adapter from the model; it runs on create, on every
 * resume and after a delete. Between rebuilds, the change-agent listener registered in onCreate
 * edits the live adapter in place from filtered batches, on the UI thread. Reorder mode sets a
 * flag that turns row taps into row selection, and ReorderDelegate calls back into swapTaskOrder
 * to exchange two tasks' stored order values.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrator.viira_android.adapters.TaskListItemAdapter;
import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskEmailAttachment;
import com.melrator.viira_android.ui.UiUtil;
import com.melrator.viira_android.view.DataChangeAgent;

import java.util.Collections;
import java.util.List;

/**
 * Serves as its own list's click listener, the swap executor for ReorderDelegate, the reorder
 * panel's listener and the change-agent listener, so all four roles share the fields below.
 */
public class EmailTasks extends AbstractSyncNotifiableActivity implements AdapterView.OnItemClickListener, ReorderDelegate.TaskReorderExecutor, ReorderPanelFragment.ReorderPanelListener, DataChangeAgent.DataChangeListener {

	private DataModel _dataModel;
	/**
	 * True while the reorder panel is shown; onItemClick checks it to decide between selecting a
	 * row and opening the task card.
	 */
	private boolean _isReorderMode;
	private ListView _listView;
	/**
	 * The list updateUI last loaded and passed to the adapter; onItemClick maps a row position to
	 * a task through it, and isTaskInView scans it.
	 */
	private List<Task> _emailTasks;
	/**
	 * The same singleton that updateUI sorts with; the adapter receives it, and addTaskToView uses
	 * it to find where a new row goes.
	 */
	private EmailTasksOrderComparer _viewComparator = EmailTasksOrderComparer.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_tasks);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setTitle(R.string.email_tasks);
		
		_dataModel = DataModel.getInstance(this);

		_listView = (ListView) findViewById(R.id.view_task_list);		
		_listView.setSmoothScrollbarEnabled(true);
		_listView.setOnItemClickListener(this);
		_listView.setCacheColorHint(Util.getBackgroundColor());
		
		View reorderPanel = findViewById(R.id.reorder_panel);
		// The panel starts hidden; enterReorderMode and exitReorderMode toggle it.
		reorderPanel.setVisibility(View.GONE);

		TextView blurbText = (TextView)findViewById(R.id.blurb_text);
		blurbText.setText(Html.fromHtml("<html><strong>Feature coming soon!</strong></html> In the next Viira release you will be able to create an email task directly from your Android smartphone or tablet. For now the <strong>Email Tasks</strong> view can display email tasks created from the Viira Outlook Add-In or Viira for BlackBerry 10."));
		
		// _emailTasks is set here before the filter below can call isTaskInView on it.
		updateUI();
		
		// listen for added email tasks and for changes to tasks already in the view
		DataChangeAgent dataChangeAgent = ViiraApp.getInstance().getChangeAgent();
		// Only Task objects can match: any add of an email task, or any operation on a task
		// already listed, such as an update that makes it a non-email task.
		dataChangeAgent.registerListener(this, new DataChangeAgent.DataMatchFilter() {
			@Override
			public boolean isMatch(int operationType, AbstractViiraObject object) {
				boolean matched = false;
				if (object instanceof Task) {
					Task task = (Task) object;
					if (operationType == DataChangeAgent.OPERATION_ADD && task.isEmailTask()) {
						matched = true;
					} else if (isTaskInView(task)) {
						matched = true;
					}
				}
				return matched;
			}
		}, true);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.email_tasks, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected int getSyncMenuItemId() {
		return R.id.action_sync;
	}
	
	@Override
	protected void onResume() {
		// Rebuilds from the model on every resume, so the list shows the model's current state
		// after returning from another screen such as the task card.
		updateUI();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerListener call in onCreate, so the change agent stops holding this
		// activity as a listener.
		ViiraApp.getInstance().getChangeAgent().unregisterListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In reorder mode a tap only marks the row the up and down buttons will move, and the
		// adapter redraws to show the mark.
		if (_isReorderMode) {
			getTaskListItemAdapter().setIndexSelectedForReorder(position);
			getTaskListItemAdapter().notifyDataSetChanged();
		} else {
			Intent intent = new Intent(this, ViewTaskCard.class);
			// The position indexes _emailTasks directly, which holds only while the adapter's rows
			// line up with that list.
			intent.putExtra("TASK_ID", _emailTasks.get(position).getId());
			startActivity(intent);
			overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			// Up navigation closes the screen with the closing animation and reports the item
			// handled; every other path returns false.
			case android.R.id.home:
				finish();
				UiUtil.performClosingAnimation(this);
				return true;
			case R.id.menu_reorder:
				enterReorderMode();
				break;
			case R.id.delete_completed:
				onDeleteCompleted();
			default:
				break;
		}
		return false;
	}

	/**
	 * Asks first; only OK deletes the completed tasks among the listed ones through the data model
	 * and then rebuilds the list.
	 */
	private void onDeleteCompleted() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(getString(R.string.dialog_delete_title));
		myAlertDialog.setMessage(getString(R.string.dialog_delete_completed_qn));
		myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				_dataModel.deleteAllCompleted(_emailTasks);
				updateUI();
			}
		});
		
		myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		myAlertDialog.show();
	}

	private void updateUI() {
		_emailTasks = _dataModel.getEmailTasks();
		// Ascending by attachment order value; for example orders 3, 1, 2 become 1, 2, 3.
		Collections.sort(_emailTasks, EmailTasksOrderComparer.getInstance());
		TaskListItemAdapter adapter = new TaskListItemAdapter(this, R.layout.task_list_item, _emailTasks, _viewComparator);
		_listView.setAdapter(adapter);
	}

	/**
	 * Casts the adapter updateUI last installed; getListViewAdapter returns the same object.
	 */
	private TaskListItemAdapter getTaskListItemAdapter() {
		return (TaskListItemAdapter) _listView.getAdapter();
	}

	private void enterReorderMode() {
		_isReorderMode = true;
		findViewById(R.id.reorder_panel).setVisibility(View.VISIBLE);
	}

	private void exitReorderMode() {
		_isReorderMode = false;
		// -1 clears the selected row, so the next reorder session starts with nothing selected.
		getTaskListItemAdapter().setIndexSelectedForReorder(-1);
		findViewById(R.id.reorder_panel).setVisibility(View.GONE);
	}
	
	@Override
	public void reorderUpClicked() {
		// A new delegate is built for each click around the current adapter, with this activity as
		// the executor it calls back into.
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
		// Swaps only when both tasks are email tasks, because the order value lives on the email
		// attachment. Example: orders 2 and 5 become 5 and 2, and both attachments are written
		// back to the model.
		if (task1.isEmailTask() && task2.isEmailTask()) {
			TaskEmailAttachment emailAttachment1 = task1.getEmailAttachment();
			TaskEmailAttachment emailAttachment2 = task2.getEmailAttachment();
			
			int tempOrder = emailAttachment1.getEmailTasksOrder();
			emailAttachment1.setEmailTasksOrder(emailAttachment2.getEmailTasksOrder());
			emailAttachment2.setEmailTasksOrder(tempOrder);
			_dataModel.updateEmailAttachmentInModel(emailAttachment1);
			_dataModel.updateEmailAttachmentInModel(emailAttachment2);
		}
	}
	
	/**
	 * Linear scan with Task.equals; returns false when the list is empty.
	 */
	private boolean isTaskInView(Task task) {
		boolean found = false;
		for (int i = 0; i < _emailTasks.size(); i++) {
			if (task.equals(_emailTasks.get(i))) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public void onDataChanged(final DataChangeAgent.DataChangeBatch filteredBatch) {
		// The batch is applied on the UI thread because Android allows the adapter and list view
		// to be changed only there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<AbstractViiraObject> addedTasks = filteredBatch.getAdds();
				boolean somethingChanged = false;
				// Each added Task goes to its sorted position rather than the end.
				for (int i = 0; i < addedTasks.size(); i++) {
					AbstractViiraObject obj = addedTasks.get(i);
					if (obj instanceof Task) {
						Task task = (Task) obj;
						addTaskToView(task);
						somethingChanged = true;
					}
				}
				
				List<AbstractViiraObject> updatedTasks = filteredBatch.getUpdates();
				for (int i = 0; i < updatedTasks.size(); i++) {
					AbstractViiraObject obj = updatedTasks.get(i);
					if (obj instanceof Task) {
						Task task = (Task) obj;
						// An updated task that is no longer an email task leaves the list; other
						// updates stay in place but still cause a redraw so changed fields show.
						if (!task.isEmailTask()) {
							removeTaskFromView(task);
						}
						somethingChanged = true;
					}
				}
				
				List<AbstractViiraObject> deletedTasks = filteredBatch.getDeletes();
				for (int i = 0; i < deletedTasks.size(); i++) {
					AbstractViiraObject obj = deletedTasks.get(i);
					if (obj instanceof Task) {
						Task task = (Task) obj;
						removeTaskFromView(task);
						somethingChanged = true;
					}
				}

				List<AbstractViiraObject> updatedAttachments = filteredBatch.getUpdates();
				if (updatedAttachments.size() > 0) {
					somethingChanged = true;
				}
				
				// One notifyDataSetChanged per batch, and only if the batch held something
				// relevant.
				if (somethingChanged) {
					getListViewAdapter().notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Removes the row through the adapter; onDataChanged calls notifyDataSetChanged once after the
	 * whole batch.
	 */
	protected void removeTaskFromView(Task task) {
		TaskListItemAdapter adapter = (TaskListItemAdapter) _listView.getAdapter();
		adapter.remove(task);
	}

	/**
	 * Inserts before the first row that sorts after the new task, or appends if there is none.
	 * Example: rows with orders 1, 4, 6 and a new order of 5 give index 2, so the rows become 1,
	 * 4, 5, 6. A task whose order equals an existing one goes after it, because compare must be
	 * strictly negative.
	 */
	protected void addTaskToView(Task task) {
		TaskListItemAdapter adapter = getListViewAdapter();
		int index = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			Task anExistingTask = adapter.getTaskAt(i);
			if (_viewComparator.compare(task, anExistingTask) < 0) {
				index = i;
				break;
			}
		}
		
		if (index == -1) {
			adapter.add(task);
		} else {
			adapter.insert(task, index);
		}
	}
	
	private TaskListItemAdapter getListViewAdapter() {
		return ((TaskListItemAdapter) _listView.getAdapter()); 
	}	

}
