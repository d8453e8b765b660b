/*
 * Saves and loads task reminders in task_reminders. Each row holds the task id, the reminder's
 * date-time as a serialized string, and a display flag stored as 1 or 0. Both read methods run a
 * query and hand the cursor to extractTaskRemindersFromCursor; getTaskRemindersToDisplay adds a
 * filter on the display flag. Insert copies the new _id onto the reminder, and update and delete
 * find their row by that _id.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.DateTime;
import com.melrator.viira_android.model.TaskReminder;

import java.util.ArrayList;
import java.util.List;

public class TaskRemindersDBAdapter implements Constants{

	public static final String TABLE_NAME = "task_reminders";
	
	private static final String COL_TASK_ID = "task_id";
	private static final String COL_REMINDER_STR = "reminder_str";
	private static final String COL_DISPLAY = "display";
	
	
	protected String[] SELECT_COLUMNS = new String[] {"_id", COL_TASK_ID, COL_REMINDER_STR, COL_DISPLAY};
	private SQLiteOpenHelper _sqlOpenHelper;
	
	public TaskRemindersDBAdapter(SQLiteOpenHelper openHelper)	{
		_sqlOpenHelper = openHelper;
	}
	
	public List<TaskReminder> getAllTaskReminders()	{		
		SQLiteDatabase database = _sqlOpenHelper.getReadableDatabase();
		// A null orderBy means SQLite returns the rows in no guaranteed order.
		Cursor cursor = database.query(TABLE_NAME, SELECT_COLUMNS, null, null, null, null, null);

		ArrayList<TaskReminder> taskReminders = extractTaskRemindersFromCursor(cursor);
		cursor.close();
		
		return taskReminders;
	}
	
	public List<TaskReminder> getTaskRemindersToDisplay() {
		
		SQLiteDatabase database = _sqlOpenHelper.getReadableDatabase();
		// Matches the 1 that insert and update write when getDisplay() is true, so only reminders
		// flagged for display come back.
		Cursor cursor = database.query(TABLE_NAME, SELECT_COLUMNS, COL_DISPLAY+"=1", null, null, null, null);
		
		ArrayList<TaskReminder> taskReminders = extractTaskRemindersFromCursor(cursor);
		cursor.close();
		
		return taskReminders;
		
	}

	/**
	 * Reads the cursor but does not close it; each caller closes the cursor after this method
	 * returns.
	 */
	private ArrayList<TaskReminder> extractTaskRemindersFromCursor(Cursor cursor) {
		ArrayList<TaskReminder> taskReminders = new ArrayList<TaskReminder>();
		
		int idCol = cursor.getColumnIndexOrThrow("_id");
		int taskIdCol = cursor.getColumnIndexOrThrow(COL_TASK_ID);
		int reminderStrCol = cursor.getColumnIndexOrThrow(COL_REMINDER_STR);
		int displayCol = cursor.getColumnIndexOrThrow(COL_DISPLAY);
		
		while(cursor.moveToNext()) {
			
			TaskReminder reminder = new TaskReminder();
			
			reminder.setId(cursor.getInt(idCol));
			reminder.setRawTaskId(cursor.getInt(taskIdCol));
			// The stored string is the one getSerializableString produced on insert or update,
			// parsed back into a DateTime.
			reminder.setDateTime(DateTime.parseFromString(cursor.getString(reminderStrCol)));
			// Any stored value other than 1, including 0, reads back as false.
			reminder.setDisplay(cursor.getInt(displayCol) == 1);
			
			taskReminders.add(reminder);
			
		}
		return taskReminders;
	}
	
	/**
	 * Needs a reminder whose task already has an id and whose DateTime is not null, because both
	 * are read to build the row.
	 */
	public void insertTaskReminder(TaskReminder taskReminder) {
		
		SQLiteDatabase db = _sqlOpenHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(COL_TASK_ID, taskReminder.getTask().getId());
		values.put(COL_REMINDER_STR, taskReminder.getDateTime().getSerializableString());
		values.put(COL_DISPLAY, taskReminder.getDisplay() ? 1 : 0);
		
		long newId = db.insertOrThrow(TABLE_NAME, null, values);
		
		taskReminder.setId((int)newId);
		
	}
	
	/**
	 * Rewrites only the date-time and the display flag; task_id keeps the value it was given on
	 * insert.
	 */
	public void updateTaskReminder(TaskReminder taskReminder) {
		
		SQLiteDatabase db = _sqlOpenHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(COL_REMINDER_STR, taskReminder.getDateTime().getSerializableString());
		values.put(COL_DISPLAY, taskReminder.getDisplay() ? 1 : 0);

		db.update(TABLE_NAME, values, "_id = " + taskReminder.getId(), null);
		
	}
	
	public void deleteTaskReminder(TaskReminder taskReminder) {
		SQLiteDatabase db = _sqlOpenHelper.getWritableDatabase();
		db.delete(TABLE_NAME, "_id="+taskReminder.getId(), null);
	}
}
