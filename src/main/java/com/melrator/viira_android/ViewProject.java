/*
 * The tasks of one project, given by its id under INTENT_EXTRA_PROJECT_ID, with rename, delete and
 * delegate by email.
 */
package com.melrator.viira_android;

import android.content.Intent;
import android.os.Bundle;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.ViewProjectTaskComparator;

import java.util.Comparator;
import java.util.List;

public class ViewProject extends AbstractTaskGroupView {

	public static final String INTENT_EXTRA_PROJECT_ID = "PROJECT_ID";

	private Project _project;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// _project must be set before onResume, where the base class first reads it through
		// getGroupName and getGroupTasks, so it is looked up ahead of super.onCreate. The id is 0
		// when the extra is absent.
		_project = DataModel.getInstance(this).findProjectById(getIntent().getIntExtra(INTENT_EXTRA_PROJECT_ID, 0));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getGroupName() {
		return _project.getName();
	}

	@Override
	protected List<Task> getGroupTasks() {
		return DataModel.getInstance(this).getProjectTasks(_project);
	}

	@Override
	protected Comparator<Task> getTaskComparator() {
		// Unlike ViewContext, the comparator takes no project, so the ordering does not depend on
		// which project is shown.
		return new ViewProjectTaskComparator();
	}

	@Override
	protected Intent getRenameIntent() {
		return new Intent(this, AddOrEditProject.class).putExtra(AddOrEditProject.INTENT_EXTRA_PROJECT_ID, _project.getId());
	}

	@Override
	protected void deleteGroup(boolean deleteTasks) {
		// The delete dialog's listener finishes the activity right after this returns, so _project
		// is not read again.
		DataModel.getInstance(this).deleteProject(_project, deleteTasks);
	}

	@Override
	protected String getDelegationStr() {
		return DataModel.getInstance(this).getProjectDelegationStr(_project);
	}
}
