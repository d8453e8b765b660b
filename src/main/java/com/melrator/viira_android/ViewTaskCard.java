/*
 * The card of one task, opened from every task list and from a reminder notification with the
 * task's id under "TASK_ID". It shows the task and offers edit (EditTask in edit mode), mark next
 * action, mark completed and delete. The task is looked up again on every resume, so an edit made
 * in EditTask shows here, and a task that no longer exists closes the card with a message.
 */
package com.melrator.viira_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.viira_android.model.DataModel;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContext;
import com.melrator.viira_android.model.TaskStatus;
import com.melrator.viira_android.ui.UiUtil;

public class ViewTaskCard extends AppCompatActivity {

	/**
	 * Replaced on every resume; the menu actions work on the instance from the latest lookup.
	 */
	private Task _task;
	private TextView _nameText;
	private TextView _notesText;
	private TextView _detailsText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_task_card);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		_nameText = (TextView) findViewById(R.id.task_card_name);
		_notesText = (TextView) findViewById(R.id.task_card_notes);
		_detailsText = (TextView) findViewById(R.id.task_card_details);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up here rather than in onCreate, so a return from EditTask shows the edited task.
		// The id is 0 when the extra is absent.
		_task = DataModel.getInstance(this).findTaskById(getIntent().getIntExtra("TASK_ID", 0));
		if (_task == null) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Task Not Found");
			alertDialog.setMessage("The task can no longer be found. It was probably deleted.");
			// Not cancelable, and its only button finishes the card, so a missing task leaves no
			// way on but closing it.
			alertDialog.setCancelable(false);
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			alertDialog.show();
		} else {
			showTask();
		}
	}

	private void showTask() {
		_nameText.setText(_task.getName());
		_notesText.setText(_task.getNotes());
		// Runs after setText because it scans the text currently set, turning web addresses, email
		// addresses and phone numbers into tappable links.
		Linkify.addLinks(_notesText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

		StringBuilder contexts = new StringBuilder();
		for (TaskContext taskContext : _task.getTaskContexts()) {
			// The separator goes only before the second and later names: contexts A and B give "A,
			// B", and no contexts give an empty value.
			contexts.append(contexts.length() == 0 ? "" : ", ").append(taskContext.getContext().getName());
		}
		// Day and Reminder keep their labels with a blank value when the task has none, so all six
		// lines are always present; the reminder time follows the device's 24-hour setting.
		_detailsText.setText("Project: " + _task.getProject().getName()
				+ "\nContexts: " + contexts
				+ "\nDay: " + (_task.isDayTask() ? Util.getDayDisplayString(_task.getDay()) : "")
				+ "\nReminder: " + (_task.hasReminder() ?
						_task.getReminder().getDateTime().getTime().getDisplayStr(DateFormat.is24HourFormat(this)) : "")
				+ "\nNext Action: " + (_task.isNextAction() ? "Yes" : "No")
				+ "\nStatus: " + TaskStatus.getCompleteOptionFromValue(_task.getStatus()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_task_card_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DataModel dataModel = DataModel.getInstance(this);
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				UiUtil.performClosingAnimation(this);
				return true;
			case R.id.menu_edit:
				// Opens EditTask for this task; on return onResume looks the task up again.
				Intent intent = new Intent(this, EditTask.class);
				intent.putExtra(EditTask.INTENT_EXTRA_TASK_ID, _task.getId());
				startActivity(intent);
				overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
				return true;
			case R.id.menu_mark_next_action:
				dataModel.toggleNextAction(_task);
				// Redraws from _task, so the flag shows changed only as far as the toggle updated
				// this same object.
				showTask();
				return true;
			case R.id.menu_mark_completed:
				dataModel.toggleCompleted(_task);
				showTask();
				return true;
			case R.id.menu_delete:
				// Finishes at once; Search and the group views rebuild their lists on resume, so
				// the deleted task drops out there.
				dataModel.deleteTask(_task);
				Toast.makeText(this, R.string.toast_task_deleted, Toast.LENGTH_SHORT).show();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
