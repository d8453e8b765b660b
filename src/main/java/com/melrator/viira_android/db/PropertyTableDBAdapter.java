package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrator.viira_android.ViiraLog;
import com.melrator.viira_android.model.Date;

/**
 * this class is just template which can be inherited, and provides some useful methods for reading and modifying 
 * property
 */
public class PropertyTableDBAdapter 
{
	private static final String COL_PROPNAME = "prop_name";
	private static final String COL_PROPVALUE = "prop_value";
	private SQLiteOpenHelper _dbHandler;
	private String _tableName;
	
	public PropertyTableDBAdapter(final SQLiteOpenHelper dbHelper, final String tableName) 
	{
		_dbHandler = dbHelper;
		_tableName = tableName;
	}

	protected String getPropnameColumnName()
	{
		return COL_PROPNAME;
	}
	
	protected String getPropvalueColumnName()
	{
		return COL_PROPVALUE;
	}
	
	protected String[] getQueryColumnNames()
	{
		return new String[] {
				getPropnameColumnName(),
				getPropvalueColumnName() };
	}
	
	/**
	 * returns the property value, or null if property is not set.
	 * @param propName
	 * @return
	 */
	protected String getProperty(final String propName) 
	{
		try{
			final String value;
			final SQLiteDatabase db = _dbHandler.getReadableDatabase();
			value = getProperty_Internal(db, propName);
			return value;
		}catch(final SQLiteException ex){
			ViiraLog.getInstance().logException("Exception while getting value for key "+propName+" in table "+_tableName, ex);
			throw ex;
		}
	}
	
	/**
	 * returns the property value, or null if property is not set (uses the provided db connection)
	 * @param propName
	 * @return
	 */
	private String getProperty_Internal(final SQLiteDatabase db, final String propName) 
	{
			
		final Cursor cursor = db.query(_tableName, getQueryColumnNames(),  getPropnameColumnName()+" = ?" , 
				new String[] {propName},null, null, null);
		
		String value=null;
		if(cursor.moveToNext())
			value = cursor.getString(1);
		cursor.close();	
		
		return value;
	}

	protected void setProperty(final String propName, final String propValue)
	{
		if(propName != null)
		{
			try{
				final SQLiteDatabase db = _dbHandler.getWritableDatabase();
				final ContentValues values = new ContentValues();
				values.put(getPropvalueColumnName(), propValue);
				if(DatabaseUtils.queryNumEntries(db, _tableName, getPropnameColumnName()+" = ?", new String[] {propName})==0){ //insert
					values.put(getPropnameColumnName(), propName);
					db.insertOrThrow(_tableName, null, values);
				}else{	//update
					db.update(_tableName, values, getPropnameColumnName()+"= ?", new String[] {propName});
				}
			}catch(final SQLiteException ex){
				ViiraLog.getInstance().logException("Exception while setting key "+propName+" to value="+propValue+" in table "+_tableName, ex);
				throw ex;
			}
		}
	}
	
	/**
	 * get the boolean property, or null if the propery is not set
	 * @param propName
	 * @return
	 */
	protected Boolean getBooleanProperty(final String propName)
	{
		final String propValue = getProperty(propName);
		return (propValue == null ? null : "1".equals(propValue));
	}
	
	protected boolean getBooleanProperty(final String propName, final boolean defaultValue) 
	{
		final Boolean value = getBooleanProperty(propName);
		return value != null ? value : defaultValue;
	}
	
	protected void setBooleanProperty(final String propName, final Boolean propValue)
	{
		setProperty(propName, (propValue ? "1" : "0"));
	}
	
	/**
	 * get the integer property, or null if the propery is not set
	 * @param propName
	 * @return
	 */
	protected Integer getIntProperty(final String propName)
	{
		final String propValue = getProperty(propName);
		return (propValue == null ? null : Integer.parseInt(propValue));
	}
	
	protected int getIntProperty(final String propName, final int defaultValue) 
	{
		final Integer value = getIntProperty(propName);
		return (value!=null ? value : defaultValue);
	}
	
	protected void setIntProperty(final String propName, final int value)
	{
		setProperty(propName, Integer.toString(value));
	}
	
	protected Date getDateProperty(final String propName)
	{
		final String propValue = getProperty(propName);
		return (propValue == null ? null : Date.parseFromSerializeableString(propValue));
	}
	
	protected void setDateProperty(final String propName, final Date propValue)
	{
		setProperty(propName, (propValue == null ? null : propValue.getSerializeableString()));
	}
}
