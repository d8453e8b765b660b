/*
 * Shows the tasks flagged as next actions in a list, opens a task card on tap, and lets the user
 * add tasks, delete completed ones and reorder them. updateUI rebuilds the list from
 * DataModel.getNextActions() on create and on resume, while batches from the DataChangeAgent patch
 * the current adapter in place through addTaskToView and removeTaskFromView.
 * QuickAddListener.newTaskAdded saves a typed name as a new next action and inserts it in sorted
 * position. A reorder flag switches row taps from opening a task to selecting a row, and the
 * reorder panel's buttons hand the work to a ReorderDelegate that receives this activity as its
 * executor, whose swapTaskOrder persists the swapped orders.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melrator.viira_android.adapters.TaskListItemAdapter;
import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.NextActionsOrderComparator;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncController;
import com.melrator.viira_android.ui.UiUtil;
import com.melrator.viira_android.view.DataChangeAgent;

import java.util.Comparator;
import java.util.List;

public class NextActionsView extends AbstractSyncNotifiableActivity implements AdapterView.OnItemClickListener,
											   	View.OnClickListener, QuickAddListener, ReorderPanelFragment.ReorderPanelListener, 
											   	ReorderDelegate.TaskReorderExecutor, SyncController.SyncNotificationsReceiver,
											   	DataChangeAgent.DataChangeListener {
	/**
	 * Same comparator instance that updateUI gives the adapter, so rows inserted one at a time use
	 * the same ordering the adapter is built with.
	 */
	private Comparator<Task> _viewComparator = NextActionsOrderComparator.getInstance();
    private DataModel m_dataModel;
    private ViiraStateManager m_stateManager;
    /**
     * Snapshot loaded by updateUI and replaced together with the adapter; onItemClick,
     * isTaskInView and onDeleteCompleted all read it.
     */
    private List<Task> _nextActions;
    private ListView list;
    /**
     * When true, row taps mark a row for reordering instead of opening the task; set by
     * enterReorderMode and cleared by exitReorderMode.
     */
    private boolean m_isReorderMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.next_actions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.next_actions);

        m_dataModel = DataModel.getInstance(this);
        m_stateManager = ViiraApp.getInstance().getStateManager();

        list = (ListView) findViewById(R.id.view_task_list);
        list.setSmoothScrollbarEnabled(true);
        list.setOnItemClickListener(this);
        list.setCacheColorHint(Util.getBackgroundColor());
        // The reorder panel starts hidden; only the reorder menu item shows it.
        findViewById(R.id.reorder_panel).setVisibility(View.GONE);
        // Must run before the listener below is registered, because the filter's isTaskInView
        // reads _nextActions, which stays null until updateUI fills it.
        updateUI();
        
        // Is registering the listener here OK?
        ViiraApp.getInstance().getChangeAgent().registerListener(this, new DataChangeAgent.DataMatchFilter() {
        	@Override
        	public boolean isMatch(int operationType, AbstractViiraObject viiraObject) {
        		// An add matches only when the new task is a next action. Any other operation, or
        		// an add of a task that is not a next action, matches only if the task is already
        		// listed. For example, an update to a shown task that was just unflagged still
        		// arrives, so it can be removed.
        		boolean toReturn = false;
        		if (viiraObject instanceof Task) {
        			Task task = (Task)viiraObject;
        			if ((operationType == DataChangeAgent.OPERATION_ADD) && (task.isNextAction())) {
        				toReturn = true;
        			} else {
        				if (isTaskInView(task)) {
        					toReturn = true;
        				}
        			}
        		}
        		return toReturn;
        	}
        }, 
        true // fireEventsForExistingData
        );
    }

    /**
     * Linear scan using Task.equals, so the cost grows with the number of listed next actions; an
     * empty list gives false.
     */
    private boolean isTaskInView(Task task) {
    	// TODO: Replace this by a map lookup
    	for (int i=0; i< _nextActions.size(); i++) {
    		if (task.equals(_nextActions.get(i))) {
    			return true;
    		}
    	}
    	return false;
	}

	@Override
    protected void onResume() {
        // Rebuilds from the data model on every resume so changes made while another screen was in
        // front show up.
        updateUI();
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pairs with the registration in onCreate so the change agent stops delivering batches to
    	// this activity once it is destroyed.
    	ViiraApp.getInstance().getChangeAgent().unregisterListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In reorder mode a tap only marks the row as selected for reorder and redraws; it never
		// opens the task.
		if (m_isReorderMode) {
			getTaskListItemAdapter().setIndexSelectedForReorder(position);
			getTaskListItemAdapter().notifyDataSetChanged();
			return;
		}
		
        Intent intent = new Intent(this, ViewTaskCard.class);
        // Resolves the task by the clicked position in _nextActions, which relies on the adapter
        // showing rows in the same order as that list.
        intent.putExtra("TASK_ID", _nextActions.get(position).getId());
        startActivity(intent);
        this.overridePendingTransition(R.anim.enter_from_right, 
        		R.anim.exit_to_left);
	}

	@Override
	public void onClick(View v) {
		// Only the new next action control is handled; other clicks are ignored.
		if (v.getId() == R.id.new_next_action) {
			onNewTask();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.next_actions_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		// The superclass sees every item first; unhandled items return false so menu dispatch can
		// continue.
		super.onOptionsItemSelected(item);
	    switch (item.getItemId()) {
	     case android.R.id.home:
	    	 finish(); 
	    	 UiUtil.performClosingAnimation(this);
	    	 break;
	     case R.id.menu_reorder:
			enterReorderMode();
			break;
	     case R.id.delete_completed:
	    	 onDeleteCompleted();
	    	 break;
	     case R.id.new_next_action:
	    	 onNewTask();
	    	 break;
	     default:
	    	 returnValue = false;
	    	 break;
	     }
	     return returnValue;
	}
	

	private void onNewTask() {
		// The state manager gates creation; when it refuses, a buy-now prompt shows instead of the
		// editor.
		if (!m_stateManager.canCreateNewTask()) {
			// 1: buy-now prompt triggered by creating a new task
			Util.showBuyNowDialog(this, Util.OBJECT_TYPE_TASK);
		} else {
	   	   Intent intent = new Intent(this, EditTask.class);
	   	   // Tells the editor to create the task as a next action.
	   	   intent.putExtra("NEXT_ACTION", true);
	   	   startActivity(intent);
	   	   this.overridePendingTransition(R.anim.enter_from_right, 
	   	                	R.anim.exit_to_left);
		}
	}

	private void onDeleteCompleted() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(getString(R.string.dialog_delete_title));
		myAlertDialog.setMessage(getString(R.string.dialog_delete_completed_qn));
		myAlertDialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the completed tasks among the listed next actions, then rebuilds the
					// list, because the adapter is not patched here.
					m_dataModel.deleteAllCompleted(_nextActions);
					updateUI();
				}
		});
		myAlertDialog.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		});
		myAlertDialog.show();
	}

    private void updateUI() {
        // Detaching the old adapter and building a fresh one over a newly loaded list discards any
        // in-place changes made to the previous adapter.
        list.setAdapter(null);
        _nextActions = m_dataModel.getNextActions();
    	TaskListItemAdapter adapter = new TaskListItemAdapter(this,
                R.layout.task_list_item, _nextActions, NextActionsOrderComparator.getInstance());
        list.setAdapter(adapter);
    }

	@Override
	public boolean newTaskAdded(String taskName) {
		Task item = new Task();
		item.setName(taskName);
		item.setNextAction(true);
		// Takes the order value from the data model before saving, so the task is stored with its
		// position already set.
		item.setNextActionOrder(m_dataModel.getNextAvailableNextActionsOrder());
		m_dataModel.addNewTask(item);		
		TaskListItemAdapter adapter = (TaskListItemAdapter) list.getAdapter();
		// Inserts into the existing adapter in sorted position instead of rebuilding, then scrolls
		// to the last row so the end of the list is in view.
		adapter.addTaskSorted(item);
		adapter.notifyDataSetChanged();
		if ((adapter != null) && (adapter.getCount() > 0)) {
			//TODO: Condition list.count > view height.
			list.smoothScrollToPosition(adapter.getCount() - 1);
		}
		// Always reports the task as accepted.
		return true;
	}
	
	private void enterReorderMode() {
		m_isReorderMode = true;
		findViewById(R.id.reorder_panel).setVisibility(View.VISIBLE);
	}

	private void exitReorderMode() {
		m_isReorderMode = false;
		// -1 clears the reorder selection so no row stays marked after the panel closes.
		getTaskListItemAdapter().setIndexSelectedForReorder(-1);
		findViewById(R.id.reorder_panel).setVisibility(View.GONE);
	}
	
	private TaskListItemAdapter getTaskListItemAdapter() {
		return (TaskListItemAdapter)list.getAdapter();
	}

	@Override
	public void reorderUpClicked() {
		// Each click builds a new delegate over the current adapter, passing this activity as both
		// context and TaskReorderExecutor; no delegate state carries over between clicks.
		ReorderDelegate reorderDelegate = new ReorderDelegate(
				this, getTaskListItemAdapter(), this);
		reorderDelegate.onUpClicked();
	}

	@Override
	public void reorderDownClicked() {
		ReorderDelegate reorderDelegate = new ReorderDelegate(
				this, getTaskListItemAdapter(), this);
		reorderDelegate.onDownClicked();
	}

	@Override
	public void reorderCloseClicked() {
		exitReorderMode();
	}

	@Override
	public void swapTaskOrder(Task taskSelected, Task taskBelow) {
		// Swaps the two next-action order values through a temporary, so an order of 3 for the
		// selected task and 4 for the one below becomes 4 and 3. It then saves both so the stored
		// order matches.
		int orderOfTaskSelected = taskSelected.getNextActionOrder();
		taskSelected.setNextActionOrder(taskBelow.getNextActionOrder());
		taskBelow.setNextActionOrder(orderOfTaskSelected);
		m_dataModel.updateTaskInDB(taskSelected);
		m_dataModel.updateTaskInDB(taskBelow);
	}

	@Override
	protected int getSyncMenuItemId() {
		return R.id.action_sync;
	}

	@Override
	public void onDataChanged(final DataChangeAgent.DataChangeBatch filteredBatch) {
		// Applies the batch on the UI thread because the adapter and list may only be changed
		// there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<AbstractViiraObject> adds = filteredBatch.getAdds();
				boolean somethingChanged = false;
				for (int i=0; i<adds.size(); i++) {
					AbstractViiraObject addedObject = adds.get(i);
					if (addedObject instanceof Task) {
						addTaskToView((Task)addedObject);
						somethingChanged = true;
					}
				}
				List<AbstractViiraObject> updates = filteredBatch.getUpdates();
				for (int i=0; i<updates.size(); i++) {
					AbstractViiraObject updatedObject = updates.get(i);
					if (updatedObject instanceof Task) {
						Task task = (Task)updatedObject;
						// An updated task that is no longer a next action leaves the view; one
						// that is still flagged stays and is redrawn by the refresh below.
						if (!task.isNextAction()) {
							removeTaskFromView(task);
						}
						somethingChanged = true;
					}
				}
				List<AbstractViiraObject> deletes = filteredBatch.getDeletes();
				for (int i=0; i<deletes.size(); i++) {
					AbstractViiraObject deletedObject = deletes.get(i);
					if (deletedObject instanceof Task) {
						removeTaskFromView((Task)deletedObject);
						somethingChanged = true;
					}
				}
				
				// Refresh anyway if there were *any* updates, so updated next actions still in the view are redrawn.
				if (filteredBatch.getUpdates().size() > 0) {
					somethingChanged = true;
				}
				
				if (somethingChanged) {
					getListViewAdapter().notifyDataSetChanged();
				}
			}
		});
		
	}

	protected void removeTaskFromView(Task task) {
		TaskListItemAdapter taskListItemAdapter = ((TaskListItemAdapter)this.list.getAdapter());
		taskListItemAdapter.remove(task);
	}

	protected void addTaskToView(Task task) {
		TaskListItemAdapter adapter = getListViewAdapter(); 
		for (int i=0; i<adapter.getCount(); i++) {
			// Inserts before the first row the comparator ranks after the task, so with rows
			// ranked A, C, E a new D goes to index 2. Equal rows keep the new task after them, and
			// if no row ranks later, or the list is empty, the task is appended.
			int comparedResult = _viewComparator.compare(task, adapter.getTaskAt(i));
			if (comparedResult < 0) {
				adapter.insert(task, i);
				return;
			}
		}
		adapter.add(task);
	}

	private TaskListItemAdapter getListViewAdapter() {
		return (TaskListItemAdapter)this.list.getAdapter();
	}
}
