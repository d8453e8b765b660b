/*
 * Names of the SQLite tables and columns shared by the database classes. Classes implement this
 * interface to use the names unqualified, and extending BaseColumns brings in _ID as "_id".
 */
package com.melrator.viira_android.db;

import android.provider.BaseColumns;

public interface Constants extends BaseColumns {
	
	// BaseColumns adds _ID and _COUNT
    
	public static final String NAME = "name";
	public static final String DATE = "date";
	public static final String STATUS = "status";
	public static final String CONTEXT_ID = "context_id";
	public static final String PROJECT_ID = "project_id";
	public static final String DATE_ORDER = "date_order";
	public static final String NOTES = "notes";
	
	public static final String IS_NEXT_ACTION = "is_next_action";
	
	public static final String PROJECT_ORDER = "project_order";
	public static final String CONTEXT_ORDER = "context_order";
	public static final String NEXT_ACTION_ORDER = "next_action_order";
	public static final String INBASKET_ORDER = "inbasket_order";
	public static final String STAR = "star";
	
	/**
	 * Used as a table name, not a column, by DB's version 3 upgrade.
	 */
	public static final String TRICKLE_LOG = "trickle_log";
	
	/**
	 * Tables
	 */
	public static final String PROJECTS = "PROJECTS";
	/**
	 * ContextsTableDBAdapter.TABLE_NAME repeats this literal, so the two must stay equal.
	 */
	public static final String CONTEXTS = "CONTEXTS";
	public static final String TASKS = "TASKS";
	public static final String VIIRA_SETTINGS = "VIIRA_SETTINGS";
	public static final String TASK_CONTEXTS = "TASK_CONTEXTS";
	
	/**
	 * Columns of the VIIRA_SETTINGS key-value table that DB's version 2 upgrade creates.
	 */
	public static final String VALUE_COL = "value";
	public static final String KEY_COL = "key";

	public static final String TASK_ID = "task_id";
	
	/**
	 * Added to PROJECTS, CONTEXTS, TASKS and TASK_CONTEXTS by DB's version 3 upgrade, and also a
	 * column of task_contacts and task_email_attachments.
	 */
	public static final String GLOBAL_ID = "global_id";
	
}
