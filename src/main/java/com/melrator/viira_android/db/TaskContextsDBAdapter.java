/*
 * Stores links between tasks and contexts in TASK_CONTEXTS, with an order value for each link.
 * getAllTaskContexts reads every row, ordered by _id, into TaskContext objects that hold only raw
 * task and context ids. addNewTaskContext inserts a link and copies the generated _id onto the
 * object. updateTaskContext and deleteTaskContext then find the row by that _id.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.TaskContext;

import java.util.ArrayList;
import java.util.List;

public class TaskContextsDBAdapter implements Constants {

    public static final String TABLE_NAME = "TASK_CONTEXTS";

    /**
     * getAllTaskContexts reads these columns by position (0 to 4), so changing the order of this
     * array changes which field each value is put into.
     */
    public static String[] TASK_CONTEXTS_QUERY_COLS = {
            "_id", "global_id", "task_id", "context_id",
            "context_order"
    };

    private SQLiteOpenHelper _dbOpenHandler;

    public TaskContextsDBAdapter(SQLiteOpenHelper dbHandler) {
        _dbOpenHandler = dbHandler;
    }



    public List<TaskContext> getAllTaskContexts() {
        List<TaskContext> taskContexts = new ArrayList<TaskContext>();

        SQLiteDatabase sql = _dbOpenHandler.getReadableDatabase();

        Cursor cursor = sql.query(TABLE_NAME, TASK_CONTEXTS_QUERY_COLS,
                null, null, null, null, "_id");

        while (cursor.moveToNext()) {
            TaskContext newTaskContext = new TaskContext();
            // Position 0 is _id, 1 is global_id, 2 is task_id, 3 is context_id and 4 is
            // context_order, matching TASK_CONTEXTS_QUERY_COLS.
            newTaskContext.setId(cursor.getInt(0));
            newTaskContext.setGlobalId(cursor.getInt(1));
            newTaskContext.setRawTaskId(cursor.getLong(2));
            newTaskContext.setRawContextId(cursor.getLong(3));
            newTaskContext.setContextOrder(cursor.getInt(4));

            taskContexts.add(newTaskContext);
        }

        cursor.close();

        return taskContexts;
    }

    /**
     * Both getContext() and getTask() must return objects that already have ids, since those ids
     * are written as the link's two ends.
     */
    public void addNewTaskContext(TaskContext taskContext) {
        SQLiteDatabase sql = _dbOpenHandler.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("context_id", taskContext.getContext().getId());
        values.put("task_id", taskContext.getTask().getId());
        values.put("context_order", taskContext.getContextOrder());

        if (taskContext.isAssignedGlobalId())
            values.put("global_id", taskContext.getGlobalId());


        long id = sql.insertOrThrow(TABLE_NAME, null, values);
        // The new row id is written back so that update and delete can later target this row.
        taskContext.setId((int) id);
    }

    /**
     * Only context_order is rewritten. The task and context a link points to cannot be changed
     * through this method.
     */
    public void updateTaskContext(TaskContext taskContext) {

        SQLiteDatabase sqlDb = _dbOpenHandler.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("context_order", taskContext.getContextOrder());

        // The id is passed as a bound argument, not joined into the SQL text.
        sqlDb.update(TABLE_NAME, values, "_id=?", new String[]{Long.toString(taskContext.getId())});
    }

    public void deleteTaskContext(TaskContext taskContext) {
        SQLiteDatabase sql = _dbOpenHandler.getWritableDatabase();
        sql.delete(TABLE_NAME, "_id=" + taskContext.getId(), null);
    }
}
