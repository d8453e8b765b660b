/*
 * Reads and writes task rows in the TASKS table. getAllTasks loads every row, ordered by _id, into
 * Task objects that carry only the raw project id. insertTask and updateTask both build their
 * column values with extractContentValues, so they write the same set of fields; insertTask also
 * writes global_id, which updateTask leaves unchanged. Optional parts of a task (project, date,
 * next action) are stored as NULL together with their order column when absent. On read, NULL
 * orders come back as 0 and a NULL date comes back as a null day.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.Date;
import com.melrator.viira_android.model.Task;

import java.util.Vector;

public class TasksTableDBAdapter implements Constants {

    public static final String TABLE_NAME = "TASKS";
    private SQLiteOpenHelper db;

    public static String[] TASKS_TABLE_QUERY_COLS = new String[]{
            "_id", "global_id", "project_id", "status", "name", "notes", "date",
            "project_order", "date_order", "is_next_action", "next_action_order"
    };

    public TasksTableDBAdapter(SQLiteOpenHelper db) {
        this.db = db;
    }

    public Vector<Task> getAllTasks() {

        Vector<Task> data = new Vector<Task>();

        SQLiteDatabase sql = db.getReadableDatabase();

        Cursor cursor = sql.query(TABLE_NAME, TASKS_TABLE_QUERY_COLS, null, null, null, null, "_id");

        // The column indexes are looked up once by name before the loop, so the order of
        // TASKS_TABLE_QUERY_COLS does not matter here.
        int TASK_TABLE_ID_COL = cursor.getColumnIndexOrThrow("_id"),
                globalIdCol = cursor.getColumnIndexOrThrow("global_id"),
                TASK_TABLE_PROJECT_ID_COL = cursor.getColumnIndexOrThrow("project_id"),
                TASK_TABLE_STATUS_COL = cursor.getColumnIndexOrThrow("status"),
                TASK_TABLE_NAME_COL = cursor.getColumnIndexOrThrow("name"),
                TASK_TABLE_NOTES_COL = cursor.getColumnIndexOrThrow("notes"),
                TASK_TABLE_DATE_COL = cursor.getColumnIndexOrThrow("date"),
                TASK_TABLE_PROJECT_ORDER_COL = cursor.getColumnIndexOrThrow("project_order"),
                TASK_TABLE_DATE_ORDER_COL = cursor.getColumnIndexOrThrow("date_order"),
                TASK_TABLE_NEXT_ACTION_COL = cursor.getColumnIndexOrThrow("is_next_action"),
                TASK_TABLE_NEXT_ACTION_ORDER_COL = cursor.getColumnIndexOrThrow("next_action_order");

        while (cursor.moveToNext()) {
            Task task = new Task();
            task.setId(cursor.getInt(TASK_TABLE_ID_COL));

            // setGlobalId is called only when the column is not NULL; otherwise the Task keeps its
            // default global id.
            if (!cursor.isNull(globalIdCol))
                task.setGlobalId(cursor.getInt(globalIdCol));

            // Only the numeric project id is stored here; the Task's project object is not
            // resolved in this method.
            task.setRawProjectId(cursor.getInt(TASK_TABLE_PROJECT_ID_COL));
            task.setStatus(cursor.getInt(TASK_TABLE_STATUS_COL));
            task.setName(cursor.getString(TASK_TABLE_NAME_COL));
            task.setNotes(cursor.getString(TASK_TABLE_NOTES_COL));
            // A NULL date becomes a null day, which extractContentValues turns back into NULL date
            // and date_order columns.
            task.setDay(!cursor.isNull(TASK_TABLE_DATE_COL) ? Date.parseFromSerializeableString(cursor.getString(TASK_TABLE_DATE_COL)) : null);
            // Order columns hold NULL when their feature is unset. For example, a task with no
            // project has a NULL project_order, which is read back as 0.
            task.setProjectOrder(cursor.isNull(TASK_TABLE_PROJECT_ORDER_COL) ? 0 : cursor.getInt(TASK_TABLE_PROJECT_ORDER_COL));
            task.setDateOrder(cursor.isNull(TASK_TABLE_DATE_ORDER_COL) ? 0 : cursor.getInt(TASK_TABLE_DATE_ORDER_COL));
            // is_next_action is always written as 1 or 0, so comparing with 1 recovers the
            // boolean.
            task.setNextAction(cursor.getInt(TASK_TABLE_NEXT_ACTION_COL) == 1);
            task.setNextActionOrder(cursor.isNull(TASK_TABLE_NEXT_ACTION_ORDER_COL) ? 0 : cursor.getInt(TASK_TABLE_NEXT_ACTION_ORDER_COL));

            data.add(task);
        }
        cursor.close();

        return data;
    }

    /**
     * Returns the new row id and also sets it on the task, so later updateTask calls pass their id
     * != 0 check.
     */
    public long insertTask(Task item) {

        SQLiteDatabase sql = db.getWritableDatabase();

        ContentValues values = extractContentValues(item);
        values.put("global_id", item.getGlobalId());


        long id = sql.insertOrThrow(TABLE_NAME, null, values);
        item.setId((int) id);

        return id;
    }

    /**
     * Each optional value is written together with its order column. For example, when getDay() is
     * null, both date and date_order become NULL, which on update clears an order left from an
     * earlier date.
     */
    private ContentValues extractContentValues(Task item) {
        ContentValues values = new ContentValues();

        // getProject() must not be null. The project's own isNull() decides whether the task is
        // stored without a project.
        if (item.getProject().isNull()) {
            values.putNull("project_id");
            values.putNull("project_order");
        } else {
            values.put("project_id", item.getProject().getId());
            values.put("project_order", item.getProjectOrder());
        }

        values.put("status", item.getStatus());
        values.put("name", item.getName());
        values.put("notes", item.getNotes());

        if (item.getDay() != null) {
            values.put("date", item.getDay().getSerializeableString());
            values.put("date_order", item.getDateOrder());
        } else {
            values.putNull("date");
            values.putNull("date_order");
        }

        values.put("is_next_action", item.isNextAction() ? 1 : 0);

        // The next-action order is kept only while the task is a next action; otherwise it is set
        // to NULL.
        if (item.isNextAction()) {
            values.put("next_action_order", item.getNextActionOrder());
        } else {
            values.putNull("next_action_order");
        }
        return values;
    }

    /**
     * An id of 0 means the task was never inserted, so the call does nothing. For example, calling
     * updateTask on new Task() writes nothing, and insertTask is needed first.
     */
    public void updateTask(Task task) {

        if (task.getId() != 0) {
            ContentValues values = extractContentValues(task);

            SQLiteDatabase sql = db.getWritableDatabase();

            sql.update(TABLE_NAME, values, "_id=" + task.getId(), null);
        }
    }

    /**
     * Writes only the status column, leaving every other field of the row as stored.
     */
    public void updateTaskStatus(Task task) {
        SQLiteDatabase sql = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", task.getStatus());

        sql.update(TABLE_NAME, values, "_id=" + task.getId(), null);
    }

    /**
     * Deletes by raw row id. An id with no matching row deletes nothing.
     */
    public void deleteTask(int id) {
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.delete(TABLE_NAME, "_id=" + id, null);
    }
}
