/*
 * Keeps string key-value pairs in a single SQLite table on the device. Each method opens the
 * database, runs one parameterized statement and closes it again, so no connection is held between
 * calls.
 */
package com.calteno;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database helper for storing and retrieving data from the users' database in the device.
 */
public class UserDbHelper extends SQLiteOpenHelper
{
	public UserDbHelper(Context context)
	{
		// Version 2 of the database file; onCreate builds the table only when the file does not
		// exist yet.
		super(context, "calteno_user_db", null, 2);
	}

	/**
	 * Returns value from the users' database for the given key. Returns null if the key does not exist.
	 * @param key The key for which the caller wishes to retrieve a value
	 * @return The value for the given key
	 */
	public String getValue(String key)
	{
		String value = null;
		
		Cursor dbCursor = null;
		SQLiteDatabase readableDatabase = this.getReadableDatabase();

		try
		{
			dbCursor = readableDatabase.rawQuery("SELECT value FROM calteno_hog_values_table WHERE key=?", new String[] { key });

			// With no matching row the value stays null; with several rows for the same key, only
			// the first row returned is read.
			if (dbCursor.getCount() > 0)
			{
				dbCursor.moveToFirst();
				value = dbCursor.getString(dbCursor.getColumnIndex("value"));
			}

			dbCursor.close();
			readableDatabase.close();
		}
		catch(Exception e)
		{
			// Any failure during the query closes both handles and reports the key as absent.
			if (dbCursor != null)
				dbCursor.close();
			if (readableDatabase != null)
				readableDatabase.close();
			value = null;
		}

		return value;
	}

	/**
	 * Inserts the given key with the given value to the users' database.
	 * @param key The key
	 * @param value The value
	 */
	public void insertValue(String key, String value)
	{
		SQLiteDatabase writableDatabase = this.getWritableDatabase();
		
		// The table has no unique constraint on key, so inserting a key that is already stored
		// adds a second row.
		writableDatabase.execSQL("INSERT INTO calteno_hog_values_table (key, value) VALUES(?, ?)", new Object[] { key, value });
		
		writableDatabase.close();
	}
	
	/**
	 * Updates the value of the given key.
	 * @param key The key whose value to update
	 * @param value New value
	 */
	public void updateValue(String key, String value)
	{
		SQLiteDatabase writableDatabase = this.getWritableDatabase();
		
		// Changes every row with that key and does nothing when the key is absent, so a value must
		// be inserted before it can be updated.
		writableDatabase.execSQL("UPDATE calteno_hog_values_table SET value=? WHERE key=?", new Object[] { value, key });
		
		writableDatabase.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Both columns are plain TEXT with no constraints.
		db.execSQL("CREATE TABLE calteno_hog_values_table (key TEXT, value TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
