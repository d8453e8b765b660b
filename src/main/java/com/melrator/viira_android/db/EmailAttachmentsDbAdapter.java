/*
 * Maps TaskEmailAttachment objects to rows of task_email_attachments through a shared
 * SQLiteOpenHelper. getAll reads every row into new objects, and addEmailAttachment inserts one
 * and writes the generated row id back into it. updateAttachment rewrites just two columns, and
 * deleteEmailAttachment removes a row by _id. The table's CREATE statement lives here and is run
 * by the schema builder, so the column-name constants and that statement must change together.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.melrator.viira_android.model.TaskEmailAttachment;

import java.util.ArrayList;
import java.util.List;

public class EmailAttachmentsDbAdapter implements Constants
{

	private static final String EMAIL_TASKS_ORDER = "email_task_order";
	private static final String CONTACT_ID = "contact_id";
	private static final String EMAIL_BODY = "body";
	private static final String EMAIL_SUMMARY = "summary";
	private static final String EMAIL_TIMESTAMP = "email_timestamp";
	private static final String EMAIL_ADDRESS = "email_address";
	private static final String DISPLAY_NAME = "display_name";
	private static final String SUBJECT = "subject";
	public static final String TABLE_NAME = "task_email_attachments";
	public static final String CREATE_EMAIL_ATTACHMENTS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
		+ TABLE_NAME
		+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "global_id INTEGER,"
		+ "task_id INTEGER NOT NULL, "
		+ "subject TEXT, "
		+ "display_name STRING,"
		+ "email_address STRING, "
		+ "email_timestamp STRING, "
		+ "summary TEXT, "
		+ "body TEXT, "
		+ "contact_id TEXT, "
		+ "email_task_order INTEGER"
		+ ");";
	/**
	 * getAll finds each column by name, so the order of this array does not matter. Every name
	 * must exist in the table, though, or getColumnIndexOrThrow throws IllegalArgumentException.
	 */
	protected String[] SELECT_COLUMNS = new String[] {
			BaseColumns._ID,
			"global_id",
			"task_id",
			SUBJECT,
			DISPLAY_NAME,
			EMAIL_ADDRESS,
			EMAIL_TIMESTAMP,
			EMAIL_SUMMARY,
			EMAIL_BODY,
			CONTACT_ID,
			EMAIL_TASKS_ORDER };
	/**
	 * Each method asks the helper for a database on every call rather than holding one open.
	 */
	private SQLiteOpenHelper _sqlOpenHelper;

	public EmailAttachmentsDbAdapter(final SQLiteOpenHelper sqlOpenHelper)
	{
		_sqlOpenHelper = sqlOpenHelper;
	}

	public List<TaskEmailAttachment> getAll()
	{
		final ArrayList<TaskEmailAttachment> allAttachments = new ArrayList<TaskEmailAttachment>();
		
		final	SQLiteDatabase 	sql 	= _sqlOpenHelper.getReadableDatabase();
		// There is no selection and no ORDER BY, so all rows come back in no order the query
		// guarantees; an empty table yields an empty list.
		final	Cursor			cursor	= sql.query(TABLE_NAME, SELECT_COLUMNS, null, null, null, null, null);
				int				idCol			= cursor.getColumnIndexOrThrow(BaseColumns._ID),
								globalIdCol		= cursor.getColumnIndexOrThrow("global_id"),
								taskIdCol		= cursor.getColumnIndexOrThrow("task_id"),
								subjectCol		= cursor.getColumnIndexOrThrow(SUBJECT),
								displayNameCol	= cursor.getColumnIndexOrThrow(DISPLAY_NAME),
								emailAddressCol	= cursor.getColumnIndexOrThrow(EMAIL_ADDRESS),
								emailTimestampCol = cursor.getColumnIndexOrThrow(EMAIL_TIMESTAMP),
								emailSummaryCol	= cursor.getColumnIndexOrThrow(EMAIL_SUMMARY),
								emailBodyCol	= cursor.getColumnIndexOrThrow(EMAIL_BODY),
								contactIdCol	= cursor.getColumnIndexOrThrow(CONTACT_ID),
								orderCol		= cursor.getColumnIndexOrThrow(EMAIL_TASKS_ORDER);

		while (cursor.moveToNext()) 
		{
			TaskEmailAttachment t = new TaskEmailAttachment();
			t.setId(cursor.getInt(idCol));
			t.setGlobalId(cursor.getInt(globalIdCol));
			t.setRawTaskId(cursor.getInt(taskIdCol));	//task is not set here in order to improve getAll() performance
			t.setSubject(cursor.getString(subjectCol));
			t.setDisplayName(cursor.getString(displayNameCol));
			t.setEmailAddress(cursor.getString(emailAddressCol));
			t.setEmailSummary(cursor.getString(emailSummaryCol));
			t.setEmailTimestamp(cursor.getString(emailTimestampCol));
			t.setEmailBodyHtml(cursor.getString(emailBodyCol));
			t.setContactId(cursor.getString(contactIdCol));
			t.setEmailTasksOrder(cursor.getInt(orderCol));
			allAttachments.add(t);
		}
		cursor.close();
		
		return allAttachments;		
	}

	/**
	 * Add the given email attachment data to the DB.
	 * @param attachment
	 * @throws SQLException - in case the insert fails
	 */
	public void addEmailAttachment(final TaskEmailAttachment attachment)
	{
		final SQLiteDatabase	sql = _sqlOpenHelper.getWritableDatabase();
		final ContentValues 	values = new ContentValues();
		// global_id is written only when one has been assigned; otherwise the column is left NULL.
		if(attachment.isAssignedGlobalId())
			values.put("global_id", attachment.getGlobalId());
		// The attachment's task must be set, and its id becomes task_id, which the schema declares
		// NOT NULL. A null task throws NullPointerException here, before anything is written.
		values.put("task_id", attachment.getTask().getId());
		values.put(SUBJECT, attachment.getSubject());
		values.put(DISPLAY_NAME, attachment.getDisplayName());
		values.put(EMAIL_ADDRESS, attachment.getEmailAddress());
		values.put(EMAIL_SUMMARY, attachment.getEmailSummary());
		values.put(EMAIL_TIMESTAMP, attachment.getEmailTimestamp());
		values.put(EMAIL_BODY, attachment.getEmailBodyHtml());
		values.put(EMAIL_TASKS_ORDER, attachment.getEmailTasksOrder());
		values.put(CONTACT_ID, attachment.getContactId());
		// insertOrThrow throws SQLException on failure instead of returning -1, so reaching the
		// next line means the row exists. Its long id is narrowed to int for the object.
		final long id = sql.insertOrThrow(TABLE_NAME, null, values);
		attachment.setId((int)id); 
	}

	public void deleteEmailAttachment(final TaskEmailAttachment att)
	{
		final SQLiteDatabase sql = _sqlOpenHelper.getWritableDatabase();
		// Removes only the row whose _id matches; when none does, nothing is deleted and no error
		// is raised.
		sql.delete(TABLE_NAME, BaseColumns._ID + "=" + att.getId(), null);
	}
	
	public void updateAttachment(final TaskEmailAttachment attachment)
	{
		final SQLiteDatabase sqlDb = _sqlOpenHelper.getWritableDatabase();
		final ContentValues values = new ContentValues();
		// Only the order and contact id are saved; other fields changed on the object stay as they
		// are stored.
		values.put(EMAIL_TASKS_ORDER, attachment.getEmailTasksOrder());
		values.put(CONTACT_ID, attachment.getContactId());
		sqlDb.update(TABLE_NAME, values, BaseColumns._ID + "= "+attachment.getId(), null);		
	}
}
