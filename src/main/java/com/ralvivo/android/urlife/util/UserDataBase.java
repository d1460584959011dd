/*
 * SQLiteOpenHelper for the "urlife" database, whose USER table holds ACCOUNT, PASSWORD and a
 * SAVEPASSWORD flag, with an autoincrement _id. The writable database is opened as soon as an
 * instance is built and kept in sdb; onCreate runs during that first open and creates the table.
 * select, insert and update are thin wrappers over sdb, and close shuts sdb and the helper.
 */
package com.ralvivo.android.urlife.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDataBase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "urlife";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Runs right after the super constructor, so every instance opens, and if needed creates, the
	 * database.
	 */
	public SQLiteDatabase sdb = getWritableDatabase();
	public static final String _id = "_id";
	public static final String TABLE_NAME_USER = "USER";
	public static final String FIELD_ACCOUNT = "ACCOUNT";
	public static final String FIELD_PASSWORD = "PASSWORD";
	public static final String FIELD_SAVE_PASSWORD = "SAVEPASSWORD";

	public UserDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_USER
				+ "(_id Integer primary key autoincrement," + FIELD_ACCOUNT
				+ " char(50)," + FIELD_PASSWORD + " char(50),"+FIELD_SAVE_PASSWORD+" char(20) " + ")";
		db.execSQL(sql);
		sdb = db;
	}
	@Override
	public synchronized void close(){
		sdb.close();
		super.close();
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor select(String table) {
		Cursor cursor;
		cursor = sdb.query(table, null, null, null, null, null, null);
		return cursor;
	}

	public Cursor select(String table, String[] column, String where,
			String[] values) {
		Cursor cursor;
		// Groups by ACCOUNT, so one row comes back for each matching account.
		cursor = sdb.query(table, column, where, values, UserDataBase.FIELD_ACCOUNT, null, null);

		return cursor;
	}

	public long insert(String table, String[] field, String[] values) {
		long row;
		ContentValues cv = new ContentValues();
		// field and values pair by position; values must be at least as long as field.
		for (int i = 0; i < field.length; i++) {
			cv.put(field[i], values[i]);
		}
		// Returns the new row id, or -1 if SQLite reports a failure.
		row = sdb.insert(table, null, cv);

		return row;
	}
	/**
	 * @param table DB中的對應哪個Table
	 * @param field Table 用什麼元件當作where
	 * @param where 元件值有哪些
	 * @param field2 需update哪幾個元件
	 * @param values 需update的元件值
	 */
	public int update(String table, String field, String[] where,
			String[] field2, String[] values) {
		int row;
		// Matches on one column, e.g. field "_id" with where {"1"} updates only the row whose _id
		// is 1.
		String w = field+"=?";
		ContentValues cv = new ContentValues();
		for (int i = 0; i < field2.length; i++) {
			cv.put(field2[i], values[i]);
		}
		// Returns the number of rows changed, 0 when none match.
		row = sdb.update(table, cv, w, where);

		return row;
	}
}
