/*
 * Writes an object's global id back to its database row, choosing the table from the object's
 * runtime type. updateGlobalId asks getDbTableNameForObject for the table and matches the row by
 * the object's local id in _id.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.AbstractViiraObject;
import com.melrator.viira_android.model.Context_Viira;
import com.melrator.viira_android.model.Project;
import com.melrator.viira_android.model.Task;
import com.melrator.viira_android.model.TaskContactAttachment;
import com.melrator.viira_android.model.TaskContext;
import com.melrator.viira_android.model.TaskEmailAttachment;

public class AbstractViiraObjectDBAdapter {

	private SQLiteOpenHelper _sqlOpenHelper;
	
	public AbstractViiraObjectDBAdapter(SQLiteOpenHelper sqlOpenHelper) {
		_sqlOpenHelper = sqlOpenHelper;
	}
	
	public void updateGlobalId(AbstractViiraObject pObject) {
		SQLiteDatabase db = _sqlOpenHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(Constants.GLOBAL_ID, pObject.getGlobalId());
		
		// The row is found by the local id, so the object must already be stored and have that id
		// set.
		db.update(getDbTableNameForObject(pObject), values, "_id = " + pObject.getId(), null);
	}
	
	/**
	 * The type checks run in this order and the first match wins; a type matching none yields
	 * null. The two attachment tables are named by literals that match the tables DB creates when
	 * upgrading to version 3.
	 */
	public static String getDbTableNameForObject(AbstractViiraObject pObject) {
		
		if (pObject instanceof Project) return Constants.PROJECTS;
		if (pObject instanceof Context_Viira) return Constants.CONTEXTS;
		if (pObject instanceof Task) return Constants.TASKS;
		if (pObject instanceof TaskContext) return Constants.TASK_CONTEXTS;
		
		if (pObject instanceof TaskContactAttachment) return "task_contacts";
		if (pObject instanceof TaskEmailAttachment) return "task_email_attachments";
		
		return null;
	}
	
}
