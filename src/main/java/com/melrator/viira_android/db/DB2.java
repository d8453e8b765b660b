/*
 * Development database kept in a separate file, with the same version and upgrade path as DB, plus
 * helpers to wipe it. purgeDB drops the tables that DB's schema and upgrades create, and createDB
 * rebuilds the schema the same way onCreate does. Calling them in that order gives an empty
 * database with the current schema.
 */
package com.melrator.viira_android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database to use during development.
 */
public class DB2 extends DB implements Constants {
	private static final String DATABASE_NAME = "viira_android_test.db";

	public DB2(Context context) {
		super(context, DATABASE_NAME);
	}
	
	public void purgeDB(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS PROJECTS;");
		db.execSQL("DROP TABLE IF EXISTS CONTEXTS;");
		db.execSQL("DROP TABLE IF EXISTS TASKS;");
		// Dropping a table also drops its indices, so the TASK_CONTEXTS indices go with it.
		db.execSQL("DROP TABLE IF EXISTS TASK_CONTEXTS;");
		db.execSQL("DROP TABLE IF EXISTS VIIRA_SETTINGS;");
		
		db.execSQL("DROP TABLE IF EXISTS trickle_log;");
		db.execSQL("DROP TABLE IF EXISTS task_reminders;");
		db.execSQL("DROP TABLE IF EXISTS task_email_attachments;");
		db.execSQL("DROP TABLE IF EXISTS task_contacts;");
		db.execSQL("DROP TABLE IF EXISTS sync_props;");
		
		db.execSQL("DROP TABLE IF EXISTS inapp_purchase;");
	}
	
	public void createDB(SQLiteDatabase db) {
		DBUtil.createDBSchema(db);
	}
}
