/*
 * The tasks of one context, given by its id under INTENT_EXTRA_CONTEXT_ID, with rename, delete and
 * delegate by email.
 */
package com.melrator.viira_android;

import android.content.Intent;
import android.os.Bundle;

import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContextOrderComparator;

import java.util.Comparator;
import java.util.List;

public class ViewContext extends AbstractTaskGroupView {

	/**
	 * ContextsView sends this literal too.
	 */
	public static final String INTENT_EXTRA_CONTEXT_ID = "CONTEXT_ID";

	private Context_Viira _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// _context must be set before onResume, where the base class first calls getGroupName and
		// getGroupTasks, so it is looked up ahead of super.onCreate. The id is 0 when the extra is
		// absent.
		_context = DataModel.getInstance(this).findContextById(getIntent().getIntExtra(INTENT_EXTRA_CONTEXT_ID, 0));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getGroupName() {
		return _context.getName();
	}

	@Override
	protected List<Task> getGroupTasks() {
		return DataModel.getInstance(this).getContextTasks(_context);
	}

	@Override
	protected Comparator<Task> getTaskComparator() {
		// Built with the context, so tasks sort by their order within this context; a new
		// comparator is made on each resume.
		return new TaskContextOrderComparator(_context);
	}

	@Override
	protected Intent getRenameIntent() {
		return new Intent(this, AddOrEditContext.class).putExtra(AddOrEditContext.INTENT_EXTRA_CONTEXT_ID, _context.getId());
	}

	@Override
	protected void deleteGroup(boolean deleteTasks) {
		// The base class's dialog listener finishes the activity right after this returns, so
		// _context is not read again.
		DataModel.getInstance(this).deleteContext(_context, deleteTasks);
	}

	@Override
	protected String getDelegationStr() {
		return DataModel.getInstance(this).getContextDelegationStr(_context);
	}
}
