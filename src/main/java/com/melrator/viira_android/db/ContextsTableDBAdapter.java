/*
 * Reads and writes rows of the CONTEXTS table as Context_Viira objects through an
 * SQLiteOpenHelper. getContexts loads every row, and addContext inserts one row and stores the new
 * row id in the object. The update and delete methods find their row by that id, so an object must
 * come from getContexts or addContext before it is changed or deleted. The star flag is stored as
 * 1 or 0.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.model.Context_Viira;

import java.util.Vector;

public class ContextsTableDBAdapter implements Constants 
{
	public static final String TABLE_NAME = "CONTEXTS";
	
	/**
	 * getContexts looks columns up by name, so the order here does not matter.
	 */
	protected String[] SELECT_COLUMNS = { 
            _ID, GLOBAL_ID, NAME, NOTES, STAR };
	
	private SQLiteOpenHelper db;
	
	public ContextsTableDBAdapter(SQLiteOpenHelper db) {
		this.db = db;
	}
	
	
	public Vector<Context_Viira> getContexts() {
		Vector<Context_Viira> data = new Vector<Context_Viira>();
		
		SQLiteDatabase sql = db.getReadableDatabase();
		
		// There is no selection and no ordering, so every context comes back in whatever order
		// SQLite yields.
		Cursor cursor = sql.query(TABLE_NAME, SELECT_COLUMNS, null, null, null, null, null);
		
		final int idCol = cursor.getColumnIndexOrThrow(_ID);
		final int globalIdCol = cursor.getColumnIndexOrThrow(GLOBAL_ID);
		final int nameCol = cursor.getColumnIndexOrThrow(NAME);
		final int notesCol = cursor.getColumnIndexOrThrow(NOTES);
		final int starCol = cursor.getColumnIndex(STAR);
		
		
		while (cursor.moveToNext()) {
			Context_Viira c = new Context_Viira();
			c.setId(cursor.getInt( idCol ));
			c.setName( cursor.getString(nameCol) );
			c.setNotes( cursor.getString(notesCol) );
			
			// A null global_id, as in rows that existed before the version 3 upgrade added the
			// column, leaves the object's global id unset.
			if (!cursor.isNull(globalIdCol)) {
				c.setGlobalId( cursor.getInt( globalIdCol ) );
			}
			
			// Only 1 reads as starred; 0 or any other number reads as false, and null leaves the
			// object's default.
			if (!cursor.isNull(starCol)) {
				int star_int = cursor.getInt(starCol);
				c.setStar(star_int == 1);
			}
			
			data.add(c);
		}
		
		cursor.close();
		
		return data;
	}
	
	
	public long addContext(Context_Viira context) {
		SQLiteDatabase sql = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(NAME, context.getName());
		values.put(NOTES, context.getNotes());
		values.put(STAR, (context.getStar()?1:0));
		values.put(GLOBAL_ID, context.getGlobalId());
		
		// insertOrThrow throws SQLException if the row can't be inserted; the returned row id is
		// narrowed to int for the object.
		long newContextId = sql.insertOrThrow(TABLE_NAME, null, values);
		context.setId( (int)newContextId );
		
		return newContextId;
		
	}
	
	
	
	
	/**
	 * Updates a context. This updates the name, star and notes of the context.
	 * This can't be used to change the order of the contexts.
	 * @param context
	 */
	public void updateContext(Context_Viira context) {
		// The global id is not written here; AbstractViiraObjectDBAdapter.updateGlobalId does
		// that.
		SQLiteDatabase sql = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(NAME, context.getName());
		values.put(NOTES, context.getNotes());
		values.put(STAR, (context.getStar()?1:0));
		
		// The id is concatenated into the where clause as the row's _id; for a context never
		// stored, no row matches and nothing changes.
		sql.update(TABLE_NAME, values, "_id=" + context.getId(), null);
	}
	
	
	/**
	 * Writes the star flag of a context to the DB.
	 * @param context
	 */
	public void updateContextStar(Context_Viira context) {
		SQLiteDatabase sql = db.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(STAR, (context.getStar()?1:0));
		sql.update(TABLE_NAME, values, "_id=" + context.getId(), null);
	}
	
	
	/**
	 * Changes the note for a context.
	 * @param context
	 */
	public void editContextNotes(Context_Viira context) {
		SQLiteDatabase sql = db.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(NOTES, context.getNotes());
		
		sql.update(TABLE_NAME, values, "_id=" + context.getId(), null);
	}
	
	
	/**
	 * Deletes a context from the DB.
	 * @param context
	 */
	public void deleteContext(Context_Viira context) {
		SQLiteDatabase sql = db.getWritableDatabase();
		
		sql.delete(TABLE_NAME, "_id=" + context.getId(), null);
	}
}
