/*
 * Lists all projects in comparator order, opens a project on tap, and starts project creation from
 * the menu. updateUI rebuilds the list from the data model on create and on resume, while
 * DataChangeAgent batches for any project add, update or delete patch the current adapter in
 * place. A project created through AddOrEditProject is opened directly when that activity returns
 * its id.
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

import com.melrator.viira_android.adapters.ProjectListItemAdapter;
import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.ProjectNameComparator;
import com.melrator.viira_android.sync.SyncController;
import com.melrator.viira_android.ui.UiUtil;
import com.melrator.viira_android.view.DataChangeAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProjectsView extends AbstractSyncNotifiableActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, SyncController.SyncNotificationsReceiver, DataChangeAgent.DataChangeListener {

	/**
	 * Request code for AddOrEditProject, matched in onActivityResult to recognise that activity's
	 * result.
	 */
	private static int ACTIVITY_REQCODE_NEWPROJECT = 1;

	private ArrayList<Project> _projects;
	private ListView list;
	private final Comparator<Project> _viewComparator = ProjectNameComparator.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projects);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		setTitle(R.string.projects_label);
		list = (ListView) findViewById(R.id.main_cat_list);
		list.setOnItemClickListener(this);

		// Every operation on a Project matches; all other object types are filtered out.
		ViiraApp.getInstance().getChangeAgent().registerListener(this, new DataChangeAgent.DataMatchFilter() {
        	public boolean isMatch(int operationType, AbstractViiraObject viiraObject) {
        		boolean toReturn = false;
        		if (viiraObject instanceof Project) {
        			return true;
        		}
        		return toReturn;
        	}
        	}, 
        	true // fireEventsForExistingData
        );
		
		updateUI();
	}

	@Override
	protected void onResume() {
		// Rebuilds on every resume so projects changed while another screen was in front are
		// shown.
		updateUI();
		super.onResume();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	ViiraApp.getInstance().getChangeAgent().unregisterListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		Intent intent = new Intent(this, ViewProject.class);
		// The position indexes _projects, which updateUI sorts with the same comparator it passes
		// to the adapter.
		intent.putExtra(ViewProject.INTENT_EXTRA_PROJECT_ID, _projects.get(position).getId());
		startActivity(intent);
		this.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	public void onClick(View view) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.projects_view, menu);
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
		case R.id.new_project:
			onNewProject();
			break;
		default:
			returnValue = false;
			break;
		}
		return returnValue;
	}

	private void performClosingAnimation() {
		this.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
	}

	private void onNewProject() {
		// The state manager gates creation. The editor is started for a result so the new project
		// can be opened on return.
		if (ViiraApp.getInstance().getStateManager().canCreateNewProject()) {
			Intent intent = new Intent(ProjectsView.this, AddOrEditProject.class);
			startActivityForResult(intent, ACTIVITY_REQCODE_NEWPROJECT);
		} else {
			// 2: buy-now prompt triggered by creating a new project
			Util.showBuyNowDialog(this, Util.OBJECT_TYPE_PROJECT);
		}
	}

	private void updateUI() {
		// The data model's projects are copied into a new list before sorting, so the model's own
		// list keeps its order; an empty list gets its adapter too, for the first project to arrive.
		list.setAdapter(null);
		_projects = new ArrayList<>(DataModel.getInstance(this).getProjects());
    	Collections.sort(_projects, _viewComparator);
    	ProjectListItemAdapter adapter = new ProjectListItemAdapter(
    			this, R.layout.projects_view_list_item, _projects, _viewComparator);
    	list.setAdapter(adapter);
    }

	// Opens the newly created project when returning from AddOrEditProject
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Only a successful return from AddOrEditProject with extras is handled. A missing id
		// reads as -1 and opens nothing, while an id of 7 opens ViewProject for project 7.
		if (reqCode == ACTIVITY_REQCODE_NEWPROJECT &&
			resCode == RESULT_OK && data.getExtras() != null) {
			int newProjectId = data.getExtras().getInt(AddOrEditProject.INTENT_EXTRA_PROJECT_ID, -1); 
			if (newProjectId != -1) {
				Intent intent = new Intent(this, ViewProject.class);
				intent.putExtra(ViewProject.INTENT_EXTRA_PROJECT_ID, newProjectId);
				startActivity(intent);
			}
		}
	}

	@Override
	protected int getSyncMenuItemId() {
		return R.id.action_sync;
	}

	@Override
	public void onDataChanged(final DataChangeAgent.DataChangeBatch filteredBatch) {
		// Applies the batch on the UI thread because the adapter may only change there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Adds are inserted in sorted position and deletes are removed; updates get no
				// per-item step and only force the redraw below.
				List<AbstractViiraObject> adds = filteredBatch.getAdds();
				boolean somethingChanged = false;
				for (int i=0; i<adds.size(); i++) {
					AbstractViiraObject addedObject = adds.get(i);
					if (addedObject instanceof Project) {
						addProjectToView((Project)addedObject);
						somethingChanged = true;
					}
				}
				List<AbstractViiraObject> deletes = filteredBatch.getDeletes();
				for (int i=0; i<deletes.size(); i++) {
					AbstractViiraObject deletedObject = deletes.get(i);
					if (deletedObject instanceof Project) {
						removeProjectFromView((Project)deletedObject);
						somethingChanged = true;
					}
				}
				// TODO: We're refreshing anyway for all updates. Eventually we should validate if something has actually changed.
				if (filteredBatch.getUpdates().size() > 0) {
					somethingChanged = true;
				}
				if (somethingChanged) {
					((ProjectListItemAdapter)list.getAdapter()).notifyDataSetChanged();
				}
			}
		});
		
	}
	
	protected void removeProjectFromView(Project project) {
		ProjectListItemAdapter projectListItemAdapter = ((ProjectListItemAdapter) this.list.getAdapter());
		projectListItemAdapter.remove(project);		
	}

	protected void addProjectToView(Project project) {
		ProjectListItemAdapter adapter = ((ProjectListItemAdapter) this.list.getAdapter());
		for (int i=0; i<adapter.getCount(); i++) {
			// The project goes before the first row the comparator ranks after it, so rows ranked
			// A, D with a new B put it at index 1; if no row ranks later it is appended.
			int comparedResult = _viewComparator.compare(project, adapter.getItem(i));
			if (comparedResult < 0) {
				adapter.insert(project, i);
				return;
			}
		}
		((ProjectListItemAdapter) this.list.getAdapter()).add(project);		
	}

}
