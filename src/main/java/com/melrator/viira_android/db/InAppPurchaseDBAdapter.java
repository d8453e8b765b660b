/*
 * Stores InAppPurchase records in the inapp_purchase table. Writes go through loadContentValues,
 * which insert and update share, and every read goes through extractPurchaseFromCursor, which maps
 * columns by their position in SELECT_COLUMNS. The committed flag is stored as 1 or 0, which
 * getUncommittedPurchases filters on. The table's CREATE statement is run by the schema builder.
 */
package com.melrator.viira_android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.melrator.viira_android.model.InAppPurchase;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseDBAdapter implements Constants
{
	public static final String TABLE_NAME = "inapp_purchase";
	public static final String PRODUCT_TYPE = "product_type";
	public static final String EMAIL = "email";
	public static final String PRODUCT_SKU = "product_sku";
	public static final String LICENSE_KEY = "license_key";
	public static final String ORDER_ID = "order_id";
	public static final String PURCHASE_DATE = "purchase_date";	
	public static final String EXPIRES = "expires";
	public static final String COMMITTED = "committed";
	/**
	 * Column names come from the constants above, which this adapter's queries and writes also
	 * use, so renaming a constant renames the column everywhere.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS inapp_purchase( _id INTEGER PRIMARY KEY AUTOINCREMENT," +PRODUCT_TYPE+" INTEGER," +
			EMAIL+" TEXT," +
			PRODUCT_SKU+" TEXT," +
			LICENSE_KEY+" TEXT," +
			ORDER_ID+" TEXT," +
			PURCHASE_DATE+" TEXT," +
			EXPIRES+" TEXT," +
			COMMITTED +" INTEGER" +
					");";

	private SQLiteOpenHelper _sqlOpenHelper;
	/**
	 * extractPurchaseFromCursor reads by index 0 to 8, so this order must match its setters.
	 * Moving a column here silently shifts values into the wrong fields.
	 */
	protected String[] SELECT_COLUMNS = new String[] {
			BaseColumns._ID,
			PRODUCT_TYPE,
			EMAIL,
			PRODUCT_SKU,
			LICENSE_KEY,
			ORDER_ID,
			PURCHASE_DATE,
			EXPIRES,
			COMMITTED };
	
	public InAppPurchaseDBAdapter(final SQLiteOpenHelper sqlOpenHelper)
	{
		_sqlOpenHelper = sqlOpenHelper;
	}

	public void addInAppPurchase(final InAppPurchase purchase)
	{
		SQLiteDatabase 	sql 	= _sqlOpenHelper.getWritableDatabase();
		ContentValues 	values = new ContentValues();
		loadContentValues(purchase, values);
		final long id = sql.insertOrThrow(TABLE_NAME, null, values);
		purchase.setId(id);
	}
	
	/**
	 * Puts every column except _id, so updatePurchase overwrites all stored fields with the
	 * object's current values.
	 */
	private void loadContentValues(final InAppPurchase purchase, final ContentValues values) {
		values.put(PRODUCT_TYPE, purchase.getViiraProductType());
		values.put(EMAIL, purchase.getEmail());
		values.put(PRODUCT_SKU, purchase.getProductSKU());
		values.put(LICENSE_KEY, purchase.getLicenseKey());
		values.put(ORDER_ID, purchase.getOrderId());
		values.put(PURCHASE_DATE, purchase.getPurchaseDate());
		values.put(EXPIRES, purchase.getLicenseExpiry());
		// The boolean becomes 1 or 0, so any row written by this adapter has a non-NULL committed
		// value.
		values.put(COMMITTED, (purchase.getCommitted() ? 1 : 0));
	}

	public List<InAppPurchase> getAll()
	{
		final ArrayList<InAppPurchase> allPurchases = new ArrayList<InAppPurchase>();
		final SQLiteDatabase database = _sqlOpenHelper.getReadableDatabase();
		final Cursor cursor = database.query(TABLE_NAME, SELECT_COLUMNS, null, null, null, null, null);
		while(cursor.moveToNext())
		{
			InAppPurchase purchase = extractPurchaseFromCursor(cursor);
			allPurchases.add(purchase);
		}
		cursor.close();
		return allPurchases;
	}
	
	public List<InAppPurchase> getUncommittedPurchases()
	{
		final ArrayList<InAppPurchase> purchases = new ArrayList<InAppPurchase>();
		final SQLiteDatabase database = _sqlOpenHelper.getReadableDatabase();
		// A row whose committed is NULL is left out as well, since NULL != 1 evaluates to NULL in
		// SQL, not true. Rows written by this adapter always hold 0 or 1.
		final Cursor cursor = database.query(TABLE_NAME, SELECT_COLUMNS, COMMITTED + " != 1" , null, null, null, null);
		while(cursor.moveToNext())
		{
			final InAppPurchase purchase = extractPurchaseFromCursor(cursor);
			purchases.add(purchase);
		}
		cursor.close();
		return purchases;
	}

	private InAppPurchase extractPurchaseFromCursor(final Cursor cursor) 
	{
		InAppPurchase purchase = new InAppPurchase();
		purchase.setId(cursor.getLong(0));
		purchase.setViiraProductType((int)cursor.getInt(1));
		purchase.setEmail(cursor.getString(2));
		purchase.setProductSKU(cursor.getString(3));
		purchase.setLicenseKey(cursor.getString(4));
		purchase.setOrderId(cursor.getString(5));
		purchase.setPurchaseDate(cursor.getString(6));
		purchase.setLicenseExpiry(cursor.getString(7));
		// When committed is NULL, the object keeps whatever committed value it was constructed
		// with.
		if(!cursor.isNull(8))
			purchase.setCommitted(cursor.getInt(8) == 1);
		return purchase;
	}

	public void updatePurchase(final InAppPurchase purchase)
	{
		SQLiteDatabase db = _sqlOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		loadContentValues(purchase, values);
		// Matches by _id; if no row has that id, nothing is updated and no error is raised.
		db.update(TABLE_NAME, values, BaseColumns._ID+"="+purchase.getId(),null);
	}

	public InAppPurchase findById(final long id)
	{
		final SQLiteDatabase db = _sqlOpenHelper.getReadableDatabase();
		final Cursor cursor		= db.query(TABLE_NAME, SELECT_COLUMNS, BaseColumns._ID + "=" + id, null, null, null, null);
		InAppPurchase purchase = null;
		// Returns null when no row has the given id.
		if (cursor.moveToFirst())
			purchase = extractPurchaseFromCursor(cursor);
		cursor.close();
		return purchase;
	}
	
	public InAppPurchase getUnfinalizedViiraProPurchase() 
	{
		SQLiteDatabase db = _sqlOpenHelper.getReadableDatabase();
		// Selects rows of product type 2 whose license_key is still NULL. The 2 is bound as a
		// string, which SQLite converts to match the INTEGER column. Only the first row returned
		// is read, and null comes back when none match.
		final Cursor cursor		= db.query(TABLE_NAME, SELECT_COLUMNS, 	PRODUCT_TYPE + " = ? AND " + LICENSE_KEY + " IS NULL", 
						new String[] {Integer.toString(2)}, 
						null, null, null);
		InAppPurchase purchase = null;
		if (cursor.moveToFirst())
			purchase = extractPurchaseFromCursor(cursor);
		cursor.close();
		return purchase;
	}
}
