/*
 * Base of the screens that show the tasks of one project (ViewProject) or one context
 * (ViewContext): the group's tasks in the group's order, a tap opening the task card, and menu
 * actions that rename the group, delete it, or delegate its open tasks by email. The list and the
 * title are rebuilt on every resume, so a rename or a task changed elsewhere shows on return.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melrator.viira_android.adapters.TaskListItemAdapter;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.ui.UiUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractTaskGroupView extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private ListView _list;
	private List<Task> _tasks;

	protected abstract String getGroupName();

	protected abstract List<Task> getGroupTasks();

	protected abstract Comparator<Task> getTaskComparator();

	/**
	 * Starts AddOrEditProject or AddOrEditContext in its edit mode.
	 */
	protected abstract Intent getRenameIntent();

	protected abstract void deleteGroup(boolean deleteTasks);

	protected abstract String getDelegationStr();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_task_group);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		_list = (ListView) findViewById(R.id.task_group_list);
		_list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(getGroupName());
		Comparator<Task> comparator = getTaskComparator();
		_tasks = getGroupTasks();
		Collections.sort(_tasks, comparator);
		_list.setAdapter(new TaskListItemAdapter(this, R.layout.task_list_item, _tasks, comparator));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ViewTaskCard.class);
		intent.putExtra("TASK_ID", _tasks.get(position).getId());
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_task_group_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				UiUtil.performClosingAnimation(this);
				return true;
			case R.id.menu_rename:
				startActivity(getRenameIntent());
				return true;
			case R.id.menu_delete:
				new AlertDialog.Builder(this)
						.setTitle("Delete " + getGroupName())
						.setMessage("Delete its tasks too, or keep them?")
						.setPositiveButton("Delete Tasks", new DeleteClickListener(true))
						.setNeutralButton("Keep Tasks", new DeleteClickListener(false))
						.setNegativeButton(R.string.button_cancel, null)
						.show();
				return true;
			case R.id.menu_delegate:
				Util.setDelegateEmail(this, getGroupName(), getDelegationStr());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class DeleteClickListener implements DialogInterface.OnClickListener {

		private boolean _deleteTasks;

		DeleteClickListener(boolean deleteTasks) {
			_deleteTasks = deleteTasks;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			deleteGroup(_deleteTasks);
			finish();
		}
	}
}
