/*
 * Opens the app's SQLite database file viira.db at schema version 4. A new file gets its schema
 * from DBUtil.createDBSchema, and an older file is migrated step by step in onUpgrade. Each
 * upgrade block runs when the old version is below its number, so a version 1 file goes through
 * all three blocks in order and a version 3 file through only the last. The protected constructor
 * lets a subclass use another file name with the same version and upgrade path.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.TaskContext;

import java.util.ArrayList;

public class DB extends SQLiteOpenHelper implements Constants {
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for older files, which then needs a
	 * matching block.
	 */
	private static final int DATABASE_VERSION = 4;
	
	public DB(Context context) {
		super(context, "viira.db", null, DATABASE_VERSION);
	}
	
	protected DB(Context context, String db_name) {
		super(context, db_name, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		DBUtil.createDBSchema(db);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Upgrade from version 1 to 2. It moves each task's single context into the new
		// TASK_CONTEXTS link table and turns task dates from milliseconds into serialized strings.
		if (oldVersion < 2) {
			
			// ------------------------------------------------
			
			// TASK_CONTEXTS table
			db.execSQL("CREATE TABLE TASK_CONTEXTS(_id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER NOT NULL, context_id INTEGER NOT NULL, context_order INTEGER );");
			
			// VIIRA_SETTINGS table
			db.execSQL("CREATE TABLE VIIRA_SETTINGS(_id INTEGER PRIMARY KEY AUTOINCREMENT, key STRING, value STRING);");
			
			// indices on TASK_CONTEXTS
			db.execSQL("CREATE INDEX IF NOT EXISTS task_ctx_idx1 ON TASK_CONTEXTS (task_id);");
			db.execSQL("CREATE INDEX IF NOT EXISTS task_ctx_idx2 ON TASK_CONTEXTS (context_id);");
			
			// Alter the PROJECTS and CONTEXTS tables
			db.execSQL("ALTER TABLE PROJECTS ADD COLUMN star INTEGER;");
			db.execSQL("ALTER TABLE CONTEXTS ADD COLUMN star INTEGER;");
			
			// POPULATE TASK_CONTEXTS FROM OLD TASKS TABLE
			
			// Get the data
			Cursor cursor = db.query(Constants.TASKS, new String[] { "_id", "context_id" }, null, null, null, null, "_id");
			
			// All rows are read and the cursor closed before any insert starts.
			ArrayList<TaskContext> taskContexts = new ArrayList<TaskContext>();
			// Context orders follow task _id in ascending order across all tasks: tasks with ids
			// 3, 5 and 9 get orders 1, 2 and 3.
			int contextOrder = 1;
			while (cursor.moveToNext()) {
				
				TaskContext taskContext = new TaskContext();
				taskContext.setRawTaskId(cursor.getLong(0));
				taskContext.setRawContextId(cursor.getLong(1));
				taskContext.setContextOrder(contextOrder);
				
				taskContexts.add(taskContext);
				contextOrder++;
			}
			
			cursor.close();
			
			// write data to DB
			for (TaskContext taskContext : taskContexts) {
				ContentValues values = new ContentValues();
				values.put(Constants.CONTEXT_ID, taskContext.getRawContextId());
				values.put(Constants.TASK_ID, taskContext.getRawTaskId());
				values.put(Constants.CONTEXT_ORDER, taskContext.getContextOrder());
				
				db.insert(Constants.TASK_CONTEXTS, null, values);
			}
			
			// ------------------------------------------------
			// CHANGE TASKS TABLE DATE TO STRING FORMAT
			
			// create tasks_old
			db.execSQL("CREATE TEMPORARY TABLE TASKS_OLD (_id INTEGER PRIMARY KEY, name TEXT,status INTEGER, project_id INTEGER, DATE_OLD INTEGER, date STRING,date_order INTEGER, notes TEXT );");
			
			// Fill tasks_old from tasks
			db.execSQL("INSERT INTO TASKS_OLD (_id, NAME, STATUS, DATE_OLD, PROJECT_ID, NOTES) SELECT _id, NAME, STATUS, DATE, PROJECT_ID, NOTES from TASKS;");
			
			// Query task ids and dates
			Cursor dateCursor = db.query("TASKS_OLD", new String[] { "_id", "DATE_OLD" }, null, null, null, null, "_id");
			// The temporary TASKS_OLD table holds the old millisecond date in DATE_OLD, and its
			// string date column is filled row by row below. dateOrder counts only the rows that
			// get converted: for tasks 1, 2 and 3, where task 2 has date 0, tasks 1 and 3 get date
			// orders 1 and 2.
			int dateOrder = 1;
			
			while (dateCursor.moveToNext()) {
			
				int taskId = dateCursor.getInt(0);
				if (!dateCursor.isNull(1)) {
					long millis = dateCursor.getLong(1);
					
					// A zero or null date means the task has no date, so the row keeps a null date
					// and date_order.
					if (millis == 0) {
						continue;
					}
					
					// The model Date built from the milliseconds produces the string stored in the
					// new date column.
					Date date = new Date( millis );
					
					String dateStr = date.getSerializeableString();
					
					ContentValues values = new ContentValues();
					values.put(Constants.DATE, dateStr);
					values.put(Constants.DATE_ORDER, dateOrder++);
					
					db.update("TASKS_OLD", values, Constants._ID + "=" + taskId, null);
				}
			}
			
			// TASKS is then dropped and recreated with new ordering and next-action columns, which
			// stay null for the copied rows. The _id values are copied as they are, so
			// TASK_CONTEXTS links still point at the right tasks.
			dateCursor.close();
			
			// Drop Tasks
			db.execSQL("DROP TABLE TASKS;");
			
			// create tasks_new
			db.execSQL("CREATE TABLE TASKS (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, status INTEGER, project_id INTEGER, project_order INTEGER, is_next_action INTEGER, next_action_order INTEGER, date STRING, date_order INTEGER, inbasket_order INTEGER, notes TEXT );");
			
			// Fill tasks table from tasks_old
			db.execSQL("INSERT INTO TASKS (_id, NAME, STATUS, PROJECT_ID, NOTES, DATE, DATE_ORDER) SELECT _id, NAME, STATUS, PROJECT_ID, NOTES, DATE, DATE_ORDER FROM TASKS_OLD");
			
			// Drop tasks_old
			db.execSQL("DROP TABLE TASKS_OLD;");
			
		}
		
		// Upgrade from version 2 to 3. It adds the sync log, reminder, contact attachment, email
		// attachment and sync property tables, plus a global_id column on the four core tables.
		if (oldVersion < 3) {
			
			String createTrickleLogSQL = "CREATE TABLE IF NOT EXISTS " + Constants.TRICKLE_LOG + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "object_id INTEGER,object_global_id INTEGER,object_type INTEGER,operation_type INTEGER,created_ts STRING,committed_ts STRING,committed INTEGER default 0)";
			
			String createTaskRemindersSQL = "CREATE TABLE IF NOT EXISTS task_reminders"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, reminder_str STRING, display INTEGER)";
			
			// CREATE TABLE TASK_CONTACTS
			db.execSQL("CREATE TABLE IF NOT EXISTS task_contacts" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, global_id INTEGER," 
					+ "task_id INTEGER NOT NULL, contact_id STRING, first_name STRING, " + "last_name STRING, company_name STRING, " 
					+ "contact_task_order INTEGER,display_name STRING)");
			
			// CREATE TABLE TASK_EMAIL_ATTACHMENTS
			db.execSQL("CREATE TABLE IF NOT EXISTS task_email_attachments" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, global_id INTEGER,"
					+ "task_id INTEGER NOT NULL, subject TEXT, display_name STRING," + "email_address STRING, email_timestamp STRING, "
					+ "summary TEXT, body TEXT, contact_id TEXT, email_task_order INTEGER);");
			
			String createSyncPropsSQL = "CREATE TABLE IF NOT EXISTS " + "sync_props(_id INTEGER PRIMARY KEY AUTOINCREMENT,prop_name STRING,prop_value TEXT)";
			
			// SQLite table names ignore case, so these lower-case names reach the upper-case
			// tables created earlier.
			String alterProjectsTableSQL = "ALTER TABLE projects ADD COLUMN global_id INTEGER;";
			String alterContextsTableSQL = "ALTER TABLE contexts ADD COLUMN global_id INTEGER;";
			String alterTasksTableSQL = "ALTER TABLE tasks ADD COLUMN global_id INTEGER;";
			String alterTaskContextsTableSQL = "ALTER TABLE task_contexts ADD COLUMN global_id INTEGER;";
			
			db.execSQL(createTrickleLogSQL);
			db.execSQL(createTaskRemindersSQL);
			db.execSQL(createSyncPropsSQL);
			db.execSQL(alterProjectsTableSQL);
			db.execSQL(alterContextsTableSQL);
			db.execSQL(alterTasksTableSQL);
			db.execSQL(alterTaskContextsTableSQL);
		}
		
		// Upgrade from version 3 to 4, which adds the in-app purchase table.
		if (oldVersion < 4) {
			
			db.execSQL("CREATE TABLE IF NOT EXISTS inapp_purchase" 
					+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT,product_type INTEGER,email TEXT,"
					+ "product_sku TEXT,license_key TEXT,order_id TEXT," 
					+ "purchase_date TEXT,expires TEXT,committed INTEGER);");
			
		}
	}
}
