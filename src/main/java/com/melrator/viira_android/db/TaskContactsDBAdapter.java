/*
 * Loads and saves rows of task_contacts, where each row attaches one contact to a task and stores
 * the contact's name fields and its position among that task's contacts. getAll turns every row
 * into a TaskContactAttachment that carries only the raw task id. addContactAttachment inserts a
 * row and writes the generated _id back into the object. updateAttachment and
 * deleteContactAttachment find their row by that _id, so they only reach rows for objects that
 * came from getAll or were passed through addContactAttachment first. All methods get their
 * database from the one SQLiteOpenHelper given to the constructor.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.TaskContactAttachment;

import java.util.ArrayList;
import java.util.List;

public class TaskContactsDBAdapter implements Constants {

    public static final String TABLE_NAME = "task_contacts";

    public static final String CONTACT_ID = "contact_id";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String COMPANY_NAME = "company_name";

    public static final String CONTACT_TASK_ORDER = "contact_task_order";

    private SQLiteOpenHelper _sqlOpenHelper;

    /**
     * IF NOT EXISTS makes this statement a no-op when the table already exists. Because of
     * AUTOINCREMENT, _id values start at 1 and keep increasing, so 0 never names a stored row.
     */
    public static final String CREATE_TASK_CONTACTS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
            	+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            	+ "global_id INTEGER,"
            	+ "task_id INTEGER NOT NULL, "
            		+ CONTACT_ID + " STRING, "
            		+ FIRST_NAME + " STRING, "
            		+ LAST_NAME + " STRING, "
            		+ COMPANY_NAME + " STRING, "
            		+ CONTACT_TASK_ORDER + " INTEGER,"
            		+ DISPLAY_NAME + " STRING"
            + ")";

    /**
     * getAll looks up each column by name, so reordering this array does not change what it reads.
     */
    protected String[] SELECT_COLUMNS = new String[]{
        	"_id", "global_id", "task_id", CONTACT_ID, FIRST_NAME,
            LAST_NAME, COMPANY_NAME, DISPLAY_NAME, CONTACT_TASK_ORDER
    };

    public TaskContactsDBAdapter(SQLiteOpenHelper openHelper) {
        _sqlOpenHelper = openHelper;
    }
    
    public List<TaskContactAttachment> getAll() {
        List<TaskContactAttachment> allAttachments = new ArrayList<TaskContactAttachment>();

        SQLiteDatabase sql = _sqlOpenHelper.getReadableDatabase();
        // Ordering by _id returns attachments in the order they were inserted.
        Cursor cursor = sql.query(TABLE_NAME, SELECT_COLUMNS, null, null, null, null, "_id");

        // The column indexes are looked up once, before the loop. getColumnIndexOrThrow fails
        // right away if a name is missing from SELECT_COLUMNS.
        int idCol = cursor.getColumnIndexOrThrow("_id");
        int globalIdCol = cursor.getColumnIndexOrThrow("global_id");
        int taskIdCol = cursor.getColumnIndexOrThrow("task_id");
        int contactIdCol = cursor.getColumnIndexOrThrow(CONTACT_ID);
        int firstNameCol = cursor.getColumnIndexOrThrow(FIRST_NAME);
        int lastNameCol = cursor.getColumnIndexOrThrow(LAST_NAME);
        int displayNameCol = cursor.getColumnIndexOrThrow(DISPLAY_NAME);
        int companyNameCol = cursor.getColumnIndexOrThrow(COMPANY_NAME);
        int orderCol = cursor.getColumnIndexOrThrow(CONTACT_TASK_ORDER);

        while(cursor.moveToNext()) {
            TaskContactAttachment contactAttachment = new TaskContactAttachment();

            contactAttachment.setId(cursor.getInt(idCol));
            contactAttachment.setGlobalId(cursor.getInt(globalIdCol));
            // Only the numeric task id is stored on the attachment; its task object is not set
            // here.
            contactAttachment.setRawTaskId(cursor.getInt(taskIdCol));
            contactAttachment.setContactId(cursor.getString(contactIdCol));
            contactAttachment.setFirstName(cursor.getString(firstNameCol));
            contactAttachment.setLastName(cursor.getString(lastNameCol));
            contactAttachment.setDisplayName(cursor.getString(displayNameCol));
            contactAttachment.setCompanyName(cursor.getString(companyNameCol));
            contactAttachment.setContactTaskOrder(cursor.getInt(orderCol));

            allAttachments.add(contactAttachment);
        }

        // The cursor is closed only after every row has been copied into the list.
        cursor.close();

        return allAttachments;
    }

    /**
     * Needs getTask() to return a task that already has its id, because that id becomes task_id,
     * which is NOT NULL.
     */
    public void addContactAttachment(TaskContactAttachment contactAttachment) {
        SQLiteDatabase sql = _sqlOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("task_id", contactAttachment.getTask().getId());
        values.put(FIRST_NAME, contactAttachment.getFirstName());
        values.put(LAST_NAME, contactAttachment.getLastName());
        values.put(DISPLAY_NAME, contactAttachment.getDisplayName());
        values.put(COMPANY_NAME, contactAttachment.getCompanyName());
        values.put(CONTACT_TASK_ORDER, contactAttachment.getContactTaskOrder());

        // If no global id has been assigned, the column is left out and the row stores NULL there.
        if(contactAttachment.isAssignedGlobalId())
            values.put("global_id", contactAttachment.getGlobalId());
        // A null contact id is likewise left out, so the column stays NULL instead of receiving a
        // value.
        if(contactAttachment.getContactId() != null)
            values.put(CONTACT_ID, contactAttachment.getContactId());

        // insertOrThrow raises an exception when the insert fails instead of returning -1, so a
        // failed insert never assigns -1 as the id.
        long id = sql.insertOrThrow(TABLE_NAME, null, values);

        // Storing the new row id on the object lets later update and delete calls find this row.
        contactAttachment.setId((int)id);
    }

    /**
     * Deletes by _id only. An attachment that was never inserted has id 0 and matches no row.
     */
    public void deleteContactAttachment(TaskContactAttachment contactAttachment) {
        SQLiteDatabase sql = _sqlOpenHelper.getWritableDatabase();
        sql.delete(TABLE_NAME, "_id=" + contactAttachment.getId(), null);
    }

	/**
	 * Rewrites only the order and contact id. The name fields, task_id and global_id keep their
	 * stored values, and a null contact id sets the column to NULL.
	 */
	public void updateAttachment(TaskContactAttachment contactAttachment) {
		
		SQLiteDatabase sqlDb = _sqlOpenHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put(CONTACT_TASK_ORDER, contactAttachment.getContactTaskOrder());
		values.put(CONTACT_ID, contactAttachment.getContactId());
		sqlDb.update(TABLE_NAME, values, "_id= "+contactAttachment.getId(), null);
		
	}

}
