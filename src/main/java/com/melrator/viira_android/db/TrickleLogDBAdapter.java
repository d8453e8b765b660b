/*
 * Records add, update and delete operations on model objects as rows in the trickle_log SQLite
 * table, so pending changes can later be read back and then marked or removed. The typed add
 * methods all pass through addTrickleEntry, which writes an uncommitted row unless logging has
 * been switched off with setDisabled. getOutstandingTrickles reads the uncommitted rows and turns
 * them into TrickleUpdate objects. Callers then mark each one with setTrickleCommitted or drop it
 * with deleteTrickle, and purgeTrickleLog empties the table.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContactAttachment;
import com.melrator.viira_android.model.TaskContext;
import com.melrator.viira_android.model.TaskEmailAttachment;

import java.util.List;

public class TrickleLogDBAdapter implements Constants {
	
	/**
	 * Operation codes stored in operation_type; they hold the same values as the matching
	 * constants in TrickleUpdate.
	 */
	public static final int OPERATION_ADD = 1;
	public static final int OPERATION_UPDATE = 2;
	public static final int OPERATION_DELETE = 3;
	
	public static final String TABLE_NAME = "trickle_log";
	
	/**
	 * Column order here does not matter when reading, because getTrickleUpdatesFromCursor looks up
	 * each column by name.
	 */
	protected String[] SELECT_COLUMNS = new String[] {"_id", "object_id", "object_global_id", "object_type", "operation_type", "committed" };
	
	private SQLiteOpenHelper db;
	
	/**
	 * When true, addTrickleEntry writes nothing; reading, committing and deleting entries still
	 * work.
	 */
	private boolean m_isDisabled;
	
	public TrickleLogDBAdapter(SQLiteOpenHelper helper) {
		this.db = helper;
	}
	
	public void setDisabled(boolean disabled) {
		m_isDisabled = disabled;
	}
	
	public void addProjectEntry(Project p_project, int p_operationType) {
		addTrickleEntry(p_project, TrickleUpdate.OBJECTTYPE_PROJECT, p_operationType);		
	}
	
	public void addContextEntry(Context_Viira p_Context, int p_operationType) {
		addTrickleEntry(p_Context, TrickleUpdate.OBJECTTYPE_CONTEXT, p_operationType);
	}
	
	public void addTaskEntry(Task p_task, int p_operationType) {
		addTrickleEntry(p_task, TrickleUpdate.OBJECTTYPE_TASK, p_operationType);
	}

	public void addTaskContextEntry(TaskContext p_context, int p_operationType) {
		addTrickleEntry(p_context, TrickleUpdate.OBJECTTYPE_TASK_CONTEXT, p_operationType);
	}
	
	public void addContactAttachmentEntry(TaskContactAttachment p_attachment, int p_operationType) {
		addTrickleEntry(p_attachment, TrickleUpdate.OBJECTTYPE_CONTACT_ATTACHMENT, p_operationType);
	}
	
	public void addEmailAttachmentEntry(TaskEmailAttachment p_attachment, int p_operationType) {
		addTrickleEntry(p_attachment, TrickleUpdate.OBJECTTYPE_EMAIL_ATTACHMENT, p_operationType);
	}
	
	/**
	 * Each call inserts a new row, so logging the same object twice gives two entries. committed
	 * starts at 0, the only state getOutstandingTrickles returns.
	 */
	protected void addTrickleEntry(AbstractViiraObject pObject, int object_type, int p_operationType) {
		
		if (m_isDisabled) {
			return;
		}
		
		SQLiteDatabase sql = db.getWritableDatabase();

		ContentValues values = new ContentValues();
		
		values.put("object_id", pObject.getId());
		values.put("object_type", object_type);
		values.put("operation_type", p_operationType);
		values.put("committed", 0);
		
		// An object whose global id is 0 gets SQL NULL rather than 0 in object_global_id.
		if (pObject.isAssignedGlobalId()) {
			values.put("object_global_id", pObject.getGlobalId());
		} else {
			values.putNull("object_global_id");
		}
		
		// insertOrThrow raises a SQLException when the insert fails instead of returning -1.
		sql.insertOrThrow(TABLE_NAME, null, values);
	}	
	
	public List<TrickleUpdate> getOutstandingTrickles() {
		
		SQLiteDatabase sqlDb = db.getReadableDatabase();

		// Only rows with committed = 0 are returned, sorted by ascending _id.
		Cursor cursor = sqlDb.query(TABLE_NAME, SELECT_COLUMNS, "committed = 0",
									null, null, null, "_id");
		
		List<TrickleUpdate> list = getTrickleUpdatesFromCursor(cursor);
		
		// Closing here is fine because every value has already been copied into the TrickleUpdate
		// list.
		cursor.close();
		
		return list;
	}
	
	private List<TrickleUpdate> getTrickleUpdatesFromCursor(Cursor cursor) {
		List<TrickleUpdate> list = new java.util.ArrayList<TrickleUpdate>();
		
		int idCol = cursor.getColumnIndexOrThrow("_id");
		int objectIdCol = cursor.getColumnIndexOrThrow("object_id");
		int objectGlobalIdCol = cursor.getColumnIndexOrThrow("object_global_id");
		int objectTypeCol = cursor.getColumnIndexOrThrow("object_type");
		int opTypeCol = cursor.getColumnIndexOrThrow("operation_type");
		int committedCol = cursor.getColumnIndexOrThrow("committed");
		
		while (cursor.moveToNext()) {
			TrickleUpdate trickleUpdate = new TrickleUpdate();
			trickleUpdate.setId(cursor.getInt(idCol));
			trickleUpdate.setObjectId(cursor.getInt(objectIdCol));
			trickleUpdate.setObjectGlobalId(cursor.getInt(objectGlobalIdCol));
			trickleUpdate.setObjectType(cursor.getInt(objectTypeCol));
			trickleUpdate.setOperationType(cursor.getInt(opTypeCol));
			// committed is stored as an integer, and only the value 1 maps to true.
			trickleUpdate.setCommitted(cursor.getInt(committedCol)==1);

			list.add(trickleUpdate);
		}
		
		return list;
	}
	
	public void deleteTrickle(TrickleUpdate trickle) {
		SQLiteDatabase sql = db.getWritableDatabase();
		sql.delete(TABLE_NAME, "_id = " + trickle.getId(), null);
	}
	
	public void setTrickleCommitted(TrickleUpdate trickle) {
		SQLiteDatabase sql = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("committed", 1);
		
		sql.update(TABLE_NAME, values, "_id = " + trickle.getId(), null);
	}
	
	public boolean hasPendingTrickles() {
		List<TrickleUpdate> trickles = getOutstandingTrickles();
		
		return (trickles.size() > 0);	
	}
	
	public void purgeTrickleLog() {
		SQLiteDatabase sql = db.getWritableDatabase();
		// Removes every row with a positive _id, whether committed or not.
		sql.delete(TABLE_NAME, "_id > 0", null);		
	}
}
