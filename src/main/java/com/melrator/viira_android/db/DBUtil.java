/*
 * Builds the app's whole SQLite schema in one pass: projects, contexts and tasks, the
 * task-to-context link table with its two indexes, reminders, contacts, email attachments and
 * settings, then the sync log, sync properties and in-app purchase tables. The email attachment
 * and purchase tables take their CREATE statements from constants in their own adapters, so each
 * adapter's column names and this schema are defined in one place.
 */
package com.melrator.viira_android.db;

import android.database.sqlite.SQLiteDatabase;

public class DBUtil implements Constants
{
    /**
     * Must run against an empty database. PROJECTS, CONTEXTS, TASKS, TASK_CONTEXTS and
     * VIIRA_SETTINGS are created without IF NOT EXISTS, so a second run throws at the very first
     * statement.
     */
    public static void createDBSchema(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE PROJECTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "global_id INTEGER,"+
                        "star INTEGER, " +
                        "name TEXT NOT NULL, " +
                        "notes TEXT " +
                        ");");
        db.execSQL(
                "CREATE TABLE CONTEXTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                        "global_id INTEGER,"+
                        "name TEXT NOT NULL, " +
                        "star INT, " +
                        "notes TEXT " +
                        ");");
        // Link columns such as project_id are plain INTEGERs with no foreign key, so SQLite
        // neither checks nor cascades them. Columns declared STRING, such as date, get SQLite's
        // NUMERIC affinity rather than TEXT.
        db.execSQL("CREATE TABLE TASKS (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "global_id INTEGER,"+
                "name TEXT NOT NULL, " +
                "status INTEGER, " +
                "project_id INTEGER, " +
                "project_order INTEGER, " +
                "is_next_action INTEGER, "+
                "next_action_order INTEGER, "+
                "date STRING, "+
                "date_order INTEGER, "+
                "inbasket_order INTEGER, "+
                "notes TEXT " +
                ");");
        db.execSQL("CREATE TABLE TASK_CONTEXTS(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "global_id INTEGER,"+
                "task_id INTEGER NOT NULL, "+
                "context_id INTEGER NOT NULL, "+
                "context_order INTEGER "+
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS task_reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, reminder_str STRING, display INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS task_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "global_id INTEGER,"+
                "task_id INTEGER NOT NULL, contact_id STRING, first_name STRING, " +
                "last_name STRING, company_name STRING, contact_task_order INTEGER,display_name STRING)");
        db.execSQL(EmailAttachmentsDbAdapter.CREATE_EMAIL_ATTACHMENTS_TABLE_SQL);
        db.execSQL("CREATE TABLE VIIRA_SETTINGS(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "key STRING, value STRING);");

        // indexes on the task/context link table
        db.execSQL("CREATE INDEX IF NOT EXISTS task_ctx_idx1 ON TASK_CONTEXTS (task_id);");
        // These two indexes can only be created after TASK_CONTEXTS exists, so they must stay
        // below its CREATE statement.
        db.execSQL("CREATE INDEX IF NOT EXISTS task_ctx_idx2 ON TASK_CONTEXTS (context_id);");
        
        // sync and in-app billing related tables
        
        final String createTrickleLogTableSQL = "CREATE TABLE IF NOT EXISTS trickle_log(" +
        		"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        		"object_id INTEGER," +
        		"object_global_id INTEGER," +
        		"object_type INTEGER," +
        		"operation_type INTEGER," +
        		"created_ts STRING," +
        		"committed_ts STRING," +
        		"committed INTEGER default 0)";
        
        final String createSyncPropsTable = "CREATE TABLE IF NOT EXISTS sync_props(" +
        		"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
        		"prop_name STRING,"+
        		"prop_value TEXT)";  
        
        // trickle_log rows start with committed = 0 through the column default, unless the insert
        // sets it.
        db.execSQL(createTrickleLogTableSQL);
        db.execSQL(createSyncPropsTable);
        // The purchase table's columns come from InAppPurchaseDBAdapter's constants, which that
        // adapter also uses for its queries and writes.
        db.execSQL(InAppPurchaseDBAdapter.CREATE_TABLE_SQL);
    }
}
