/*
 * Reads and writes PROJECTS rows as Project objects. getProjects loads every row, and addProject
 * inserts one and stores the new id back on the object. Three update methods each write a
 * different set of columns by _id, and deleteProject removes one row. The star flag is kept as 1
 * or 0.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.melrator.viira_android.model.Project;

import java.util.Vector;

public class ProjectsTableDBAdapter implements Constants
{
	public static final String TABLE_NAME = "PROJECTS";
    protected String[] SELECT_COLUMNS = new String[] {BaseColumns._ID,"global_id", "name", "notes", "star"};
    private SQLiteOpenHelper _openHelper;

    public ProjectsTableDBAdapter(final SQLiteOpenHelper db)
    {
    	_openHelper = db;
    }
    public Vector<Project> getProjects()
    {
        Vector<Project> data = new Vector<Project>();

        final SQLiteDatabase database = _openHelper.getReadableDatabase();

        final Cursor cursor = database.query(TABLE_NAME, SELECT_COLUMNS, null, null, null, null, null);
        final int   idCol       = cursor.getColumnIndexOrThrow(BaseColumns._ID),
        			globalIdCol = cursor.getColumnIndexOrThrow("global_id"),
                    nameCol     = cursor.getColumnIndexOrThrow("name"),
                    notesCol    = cursor.getColumnIndexOrThrow("notes"),
                    starCol		= cursor.getColumnIndex("star");

        while(cursor.moveToNext())
        {
            Project p = new Project();
            p.setId(cursor.getInt(idCol));
            p.setName(cursor.getString(nameCol));
            p.setNotes(cursor.getString(notesCol));
            // NULL global_id and star values leave the Project's own defaults in place, and a star
            // value other than 1 reads as false.
            if(!cursor.isNull(globalIdCol))
            	p.setGlobalId(cursor.getInt(globalIdCol));
            if(!cursor.isNull(starCol))
            	p.setStar(cursor.getInt(starCol) == 1);
            data.add(p);
        }
        cursor.close();
        return data;
    }


    public long addProject(final Project project)
    {
    	SQLiteDatabase db = _openHelper.getWritableDatabase();

    	ContentValues values = new ContentValues();
    	values.put("name", project.getName());
    	values.put("notes", project.getNotes());
    	values.put("star", project.getStar() ? 1 : 0 );
    	// global_id is written here on insert; none of the update methods below ever change it.
    	values.put("global_id", project.getGlobalId());
    	// insertOrThrow throws SQLException on failure. The full long id is returned, while the
    	// object keeps it narrowed to int.
    	long newProjectId = db.insertOrThrow(TABLE_NAME, null, values);
    	project.setId((int)newProjectId);
    	return newProjectId;
    }

    public void editProjectNotes(final int projectId, final String notes)
    {
    	SQLiteDatabase db = _openHelper.getWritableDatabase();

    	ContentValues values = new ContentValues();
    	values.put("notes", notes);
    	// Changes only notes, keyed by the bare id, so it needs no Project object.
    	db.update(TABLE_NAME, values, BaseColumns._ID + "=" + projectId, null);
    }

    public void updateProject(final Project project)
    {
    	SQLiteDatabase db = _openHelper.getWritableDatabase();

    	ContentValues values = new ContentValues();
    	values.put("name", project.getName());
        values.put("notes", project.getNotes());
        values.put("star", project.getStar() ? 1 : 0 );
    	// Writes name, notes and star, but not global_id.
    	db.update(TABLE_NAME, values, BaseColumns._ID + "=" + project.getId(), null);
    }

    public void updateProjectStar(final Project project)
    {
    	SQLiteDatabase db = _openHelper.getWritableDatabase();

    	ContentValues values = new ContentValues();
        values.put("star", project.getStar() ? 1 : 0 );
    	db.update(TABLE_NAME, values, BaseColumns._ID + "=" + project.getId(), null);
    }
    
    public void deleteProject(final Project project)
    {
    	SQLiteDatabase db = _openHelper.getWritableDatabase();

    	// Deletes only the PROJECTS row; TASKS rows whose project_id held this id are not touched
    	// here.
    	db.delete(TABLE_NAME, BaseColumns._ID + "=" + project.getId(), null);
    }
}
