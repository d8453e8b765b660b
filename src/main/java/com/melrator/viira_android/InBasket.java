/*
 * Shows the in-basket tasks in a list, opens a task card when a row is tapped, and keeps the list
 * current as data changes arrive. updateUI reloads the in-basket tasks from the data model into
 * _tasks and builds a fresh TaskListItemAdapter from them, both at creation and on every resume. A
 * change listener registered in onCreate uses a filter to select task changes, and onDataChanged
 * applies each filtered batch of adds, updates and deletes to the adapter on the UI thread.
 * Quick-add names become new tasks that are saved through the data model and inserted into the
 * adapter in sorted order.
 */
package com.melrator.viira_android;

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
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.ui.UiUtil;
import com.melrator.viira_android.view.DataChangeAgent;

import java.util.List;

public class InBasket extends AbstractSyncNotifiableActivity implements View.OnClickListener, 
    AdapterView.OnItemClickListener, QuickAddListener, DataChangeAgent.DataChangeListener {


    // Layout stuff
    //
    private ListView list;

    /**
     * Replaced on each updateUI call. onItemClick reads it by row position and isTaskInView scans
     * it.
     */
    private List<Task> _tasks;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbasket);
            
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected receives as android.R.id.home and
        // handles by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.inbasket_label));
        
        // Layout stuff
        //
        list = (ListView)findViewById(R.id.inbasket_task_list);
        list.setSmoothScrollbarEnabled(true);
        list.setOnItemClickListener(this);
        list.setCacheColorHint(Util.getBackgroundColor());
        
        // The list is loaded before the listener is registered, so _tasks is already set when the
        // filter calls isTaskInView.
        updateUI();
        
        // Only listen for new in-basket tasks and changes to tasks already shown
        ViiraApp.getInstance().getChangeAgent().registerListener(this, new DataChangeAgent.DataMatchFilter(){
            @Override
            public boolean isMatch(int type, AbstractViiraObject addedObject) {
                boolean isMatchAndWasRemoved = false;
                if(addedObject instanceof Task){
                    Task task = (Task)addedObject;
                    if(type == DataChangeAgent.OPERATION_ADD && task.isInBasketTask()){
                        isMatchAndWasRemoved = true;
                    } else if(isTaskInView(task)){
                        isMatchAndWasRemoved = true;                        
                    }
                }
                return isMatchAndWasRemoved;
            }               
            
        }, true);
    }



    @Override
    protected void onResume() {
        
        // Rebuilds the list each time the screen returns, which picks up changes made while
        // another activity was in front.
        updateUI();        
        super.onResume();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
                
        // Stops the change agent from delivering batches to this activity once it is destroyed.
        ViiraApp.getInstance().getChangeAgent().unregisterListener(this);
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.inbasket_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        // The superclass result is not used. This method returns true only for the home item.
        super.onOptionsItemSelected(item);
        boolean handled = false;

        switch (item.getItemId()) {            
            case android.R.id.home:
                this.finish();
                UiUtil.performClosingAnimation(InBasket.this);
                handled = true;
                break;           
            default:
                break;
        }

        return handled;
    }
    
    

    /**
     * Handle task click
     */
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        Intent viewTaskIntent = new Intent(InBasket.this, ViewTaskCard.class);
        // The row position indexes into _tasks to find the id that is passed under "TASK_ID".
        viewTaskIntent.putExtra("TASK_ID", _tasks.get(position).getId());
        InBasket.this.startActivity(viewTaskIntent);
        
        // Custom transition animation
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }
    


    public void onClick(View v) {

    }



    private void onNewTask() {
        // When the state manager refuses another task, the buy-now dialog is shown instead of the
        // editor.
        if(!ViiraApp.getInstance().getStateManager().canCreateNewTask()){
            Util.showBuyNowDialog(this, Util.OBJECT_TYPE_TASK);

        } else{
            // Start up the edit activity to let the user enter a new task
            Intent editTaskIntent = new Intent(InBasket.this, EditTask.class);
            editTaskIntent.putExtra("ADD_ITEM", true);
            InBasket.this.startActivity(editTaskIntent); 
            
            // Custom transition animation
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }
    
    

    private void updateUI(){  
        
        // Every call fetches a new list and attaches a new adapter, so any incremental changes
        // held by the previous adapter are discarded.
        _tasks = DataModel.getInstance(this).getInBasketTasks();
        list.setAdapter(new TaskListItemAdapter(this, R.layout.task_list_item, _tasks, null));
    }




    @Override
    public boolean newTaskAdded(String taskName) {
        
        // The task gets only a name, and it is saved through the data model before it is shown.
        Task item = new Task();
        item.setName(taskName);        
        DataModel.getInstance(this).addNewTask(item);
        
        // Add into the correct position in the list
        TaskListItemAdapter adapter = (TaskListItemAdapter)list.getAdapter();
        // addTaskSorted places the task by the adapter's ordering. The scroll below goes to the
        // last row, which is not necessarily the row of the new task.
        adapter.addTaskSorted(item);
        if(adapter != null && adapter.getCount() > 0){
            list.smoothScrollToPosition(adapter.getCount() - 1);
        }
    
        return true;
    }
    

    @Override
    protected int getSyncMenuItemId() {
        return R.id.action_sync;
    }

    

    private boolean isTaskInView(Task task){
        boolean isInView = false;
        for(int i = 0; i < _tasks.size(); i++){
            
            // Matching depends on Task.equals, and the scan stops at the first hit.
            if(task.equals(_tasks.get(i))){
                isInView = true;
                break;
            }
        }
        
        return isInView;
    }


    
    @Override
    public void onDataChanged(final DataChangeAgent.DataChangeBatch filteredBatch){
        // Batches may arrive on another thread, and adapter and list changes must run on the UI
        // thread.
        runOnUiThread(new Runnable(){
            public void run() {    

                boolean somethingChanged = false;
                
                List<AbstractViiraObject> adds = filteredBatch.getAdds();
                // Every added task is inserted without a basket check, because the filter has
                // already limited adds to in-basket tasks.
                for(int i = 0; i < adds.size(); i++){
                    AbstractViiraObject addedObject = adds.get(i);
                    if(addedObject instanceof Task){                        
                        addTaskToView((Task)addedObject);
                        somethingChanged = true;
                    }
                }
                
                List<AbstractViiraObject> updates = filteredBatch.getUpdates();
                for(int i = 0; i < updates.size(); i++){
                    AbstractViiraObject updatedObject = updates.get(i);
                    if(updatedObject instanceof Task){
                        Task task = (Task)updatedObject;
                        // An updated task that still reports isInBasketTask stays in place. Only
                        // tasks that have left the basket are removed.
                        if(!task.isInBasketTask()){
                            // Remove from view
                            removeTaskFromView(task);
                            somethingChanged = true;
                        }
                    }
                }
                
                List<AbstractViiraObject> deletes = filteredBatch.getDeletes();
                for(int i = 0; i < deletes.size(); i++){
                    AbstractViiraObject deletedObject = deletes.get(i);                    
                    if(deletedObject instanceof Task){
                        removeTaskFromView((Task)deletedObject);
                        somethingChanged = true;
                    }
                }
                
                // Already handled the other cases above. If there are any
                // updated objects then we can safely assume the inbasket
                // state has changed.
                if(filteredBatch.getUpdates().size() > 0){
                    somethingChanged = true;
                }
                
                if(somethingChanged){
                    // A single refresh is made after the whole batch rather than one per object.
                    getListViewAdapter().notifyDataSetChanged();
                }
                
            }
        });
    }

    
    protected void removeTaskFromView(Task task) { 
        ((TaskListItemAdapter)list.getAdapter()).remove(task);
    }
    

    protected void addTaskToView(Task task){
        TaskListItemAdapter adapter = getListViewAdapter();
        adapter.add(task);
    }
    
    
    
    /**
     * The cast holds because updateUI is the only place that sets the adapter, and it always sets
     * a TaskListItemAdapter.
     */
    private TaskListItemAdapter getListViewAdapter(){
        return (TaskListItemAdapter)list.getAdapter();
    }  
    

    
}
