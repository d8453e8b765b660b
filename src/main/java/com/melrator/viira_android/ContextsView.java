/*
 * Shows all contexts sorted by ContextNameComparator, opens ViewContext for a tapped one, and
 * starts AddOrEditContext for a new one when the state manager allows it. updateUI rebuilds the
 * list from the data model on create and on every resume. Context adds, deletes and updates from
 * the change agent are applied to the current adapter on the UI thread. When AddOrEditContext
 * returns a valid new id, that context is opened in ViewContext straight away.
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

import com.melrator.viira_android.adapters.ContextListItemAdapter;
import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.ContextNameComparator;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.ViiraStateManager;
import com.melrator.viira_android.sync.SyncController;
import com.melrator.viira_android.ui.UiUtil;
import com.melrator.viira_android.view.DataChangeAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContextsView extends AbstractSyncNotifiableActivity 
		implements View.OnClickListener, 
						AdapterView.OnItemClickListener,
						SyncController.SyncNotificationsReceiver,
						DataChangeAgent.DataChangeListener { 

	/**
	 * A sorted copy of the model's contexts from the last updateUI; onItemClick indexes it by the
	 * tapped position.
	 */
	private ArrayList<Context_Viira> _contexts;
	private ListView list;
	private ViiraStateManager _stateManager;
	/**
	 * The same comparator sorts _contexts in updateUI and places added contexts in
	 * addContextToView, which keeps the two orders consistent.
	 */
	private Comparator<Context_Viira> _viewComparator = ContextNameComparator.getInstance();
	
	/**
	 * Request code that onActivityResult matches to pick out the AddOrEditContext result.
	 */
	private static int ACTIVITY_REQCODE_NEWCONTEXT = 1; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contexts_view);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		setTitle(R.string.contexts_label);

		list = (ListView) findViewById(R.id.contexts_view_context_list);
		list.setOnItemClickListener(this);
		
		_stateManager = ViiraApp.getInstance().getStateManager();

		// Every change to any context passes the filter, whatever the operation type.
		ViiraApp.getInstance().getChangeAgent().registerListener(this, new DataChangeAgent.DataMatchFilter() {
			@Override
			public boolean isMatch(int operationType, AbstractViiraObject object) {
				return object instanceof Context_Viira;
			}}, true);
		
		updateUI();
	}

	@Override
	protected void onResume() {
		// Rebuilds the list after returning from ViewContext or AddOrEditContext.
		updateUI();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ViiraApp.getInstance().getChangeAgent().unregisterListener(this);
	}
	
	// Click on an item has been made
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(ContextsView.this, ViewContext.class);
		i.putExtra("CONTEXT_ID", _contexts.get(position).getId());
        startActivity(i); 
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contexts_view, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
   		super.onOptionsItemSelected(item);
	
		switch (item.getItemId()) {
			case android.R.id.home: { // this is the home icon and up button
				finish();  		
				UiUtil.performClosingAnimation(this);
				return true;			
			}
    		case R.id.new_context:		
    			onNewContext();
    			return true;
		}
		return false;
	}

	private void onNewContext() {
		if (_stateManager.canCreateNewContext()) {
			Intent intent=new Intent(this, AddOrEditContext.class);
			// The result comes back to onActivityResult under ACTIVITY_REQCODE_NEWCONTEXT.
			startActivityForResult(intent, ACTIVITY_REQCODE_NEWCONTEXT);
		} else {
			// When the state manager refuses another context, the purchase dialog is shown
			// instead.
			Util.showBuyNowDialog(this, Util.OBJECT_TYPE_CONTEXT);
		}
	}
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The new context is opened only for an OK result that carries extras and an id other than
		// the -1 default.
		if (requestCode == ACTIVITY_REQCODE_NEWCONTEXT) {
			if (resultCode == RESULT_OK) {	    
				if (data.getExtras() != null) {
					int newContextId = data.getExtras().getInt(AddOrEditContext.INTENT_EXTRA_CONTEXT_ID, -1);
					// -1 may represent error, or user backed out of adding new context, in which case there is no new ID 
					if (newContextId != -1) {
						// start the ViewContext activity so users can edit new context immediately
						Intent i = new Intent(ContextsView.this, ViewContext.class);
						i.putExtra(ViewContext.INTENT_EXTRA_CONTEXT_ID, newContextId);
				        startActivity(i);
					}
				}
			}
		}
	}

	private void updateUI() {
		
		// The ArrayList is provided for the purpose of populating the ListView to display to user
		list.setAdapter(null);
		// Copying into a new list means the sort below never reorders the model's own collection.
		_contexts = new ArrayList<Context_Viira>(DataModel.getInstance(this).getContexts());
		
		// Sort contexts using the view comparator
		Collections.sort(_contexts, _viewComparator);

		// An empty list gets its adapter too, for the first context to arrive by sync.
        	list.setAdapter(new ContextListItemAdapter(this,
				R.layout.contexts_view_item, 
				_contexts,
				_viewComparator));
	}

	@Override
	protected int getSyncMenuItemId() {
		return R.id.action_sync;
	}
	
	@Override
	public void onDataChanged(final DataChangeAgent.DataChangeBatch batch) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	    		boolean somethingChanged = false;
	    		List<AbstractViiraObject> adds = batch.getAdds();
	    		for (int i=0;i<adds.size();i++)
	    		{
	    			AbstractViiraObject obj = adds.get(i);
	    			if (obj instanceof Context_Viira) {
	    				// Each added context goes into its sorted position instead of the list
	    				// being reloaded.
	    				addContextToView((Context_Viira)obj);
	    				somethingChanged = true;
	    			}
	    		}
	    		
	    		List<AbstractViiraObject> deletes = batch.getDeletes();
	    		for (int i=0;i<deletes.size();i++)
	    		{
	    			AbstractViiraObject obj = deletes.get(i);
	    			if (obj instanceof Context_Viira) {
	    				removeContextFromView((Context_Viira)obj);
	    				somethingChanged = true;
	    			}
	    		}
	    		
	    		// Can be editted in this view if one of the contexts is renamed
	    		if (batch.getUpdates().size() > 0) {
					somethingChanged = true;
	    		}
	    		
	    		// A single notifyDataSetChanged redraws the list once for all the adds, deletes
	    		// and updates in the batch.
	    		if (somethingChanged) 
	   				((ContextListItemAdapter)getListViewAdapter()).notifyDataSetChanged();
			}
		});
	}
	
	protected void removeContextFromView(Context_Viira context) {
	    ContextListItemAdapter adapter = getListViewAdapter();
	    // Removal uses the adapter's own remove, so the context leaves the displayed list
	    // directly.
	    adapter.remove(context);
	}
	
	/**
	 * Inserts before the first context that the comparator places after the new one, and appends
	 * if there is none. For example, with existing contexts A and C and a new B that sorts between
	 * them, B goes to index 1.
	 */
	protected void addContextToView(Context_Viira context) {
	    ContextListItemAdapter adapter = getListViewAdapter();
	    for (int i=0;i<adapter.getCount();i++)
	    {
	    	if (_viewComparator.compare(context, adapter.getItem(i)) < 0)
	    	{ 
	    		adapter.insert(context, i);
	    		return;
	    	}
	    }
	    
	    adapter.add(context);
	}
	
	private ContextListItemAdapter getListViewAdapter() {
	    return ((ContextListItemAdapter)list.getAdapter());
	}
}
