/*
 * Keeps the library's data in one private SQLite file: a door table of account, room number and
 * user rows, and a status table mapping keys to values. Every method opens the database and closes
 * it before returning, so no connection is shared between calls. CreateTable must have run before
 * the other methods, which assume both tables exist.
 */
package com.welvorix.dpsiplib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's SQLite store: the doors bound for each user (SIP account and room number, in
 * the order bound) and a key and value status table.
 */
public class DBEdit {
	private static final String DB_NAME = "dpsip.db";

	private static SQLiteDatabase open(Context context) {
		return context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static void CreateTable(Context context) {
		SQLiteDatabase db = open(context);
		// The autoincrement id records insertion order, which getDoorList sorts by.
		db.execSQL("CREATE TABLE IF NOT EXISTS door (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, roomnum TEXT, username TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS status (key TEXT PRIMARY KEY, value TEXT)");
		db.close();
	}

	public static void setDoorName(Context context, String account, String roomNum, String userName) {
		SQLiteDatabase db = open(context);
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("roomnum", roomNum);
		values.put("username", userName);
		// The insert does not check for an existing row, so binding the same door twice gives two
		// rows.
		db.insert("door", null, values);
		db.close();
	}

	public static List<String> getDoorList(Context context, String userName) {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = open(context);
		// Rows come back oldest first. An unknown user gives an empty list, not null.
		Cursor c = db.rawQuery("SELECT roomnum FROM door WHERE username = ? ORDER BY id", new String[] {userName});
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		db.close();
		return list;
	}

	public static String getDoorSipAccount(Context context, String roomNum, String userName) {
		return queryOne(context, "SELECT account FROM door WHERE roomnum = ? AND username = ?", roomNum, userName);
	}

	public static String getDoorRoomNum(Context context, String account, String userName) {
		return queryOne(context, "SELECT roomnum FROM door WHERE account = ? AND username = ?", account, userName);
	}

	public static void removeAllDoorName(Context context, String userName) {
		SQLiteDatabase db = open(context);
		db.delete("door", "username = ?", new String[] {userName});
		db.close();
	}

	public static void removeAllDoorList(Context context) {
		SQLiteDatabase db = open(context);
		// A null where clause deletes every row for every user, unlike removeAllDoorName.
		db.delete("door", null, null);
		db.close();
	}

	public static void setStringStatus(Context context, String key, String value) {
		SQLiteDatabase db = open(context);
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// replace acts on the primary key, so each key holds one value; writing "username" twice
		// keeps only the latest.
		db.replace("status", null, values);
		db.close();
	}

	public static String getStringStatus(Context context, String key) {
		return queryOne(context, "SELECT value FROM status WHERE key = ?", key);
	}

	/**
	 * The first column of the first row the query finds, or null.
	 */
	private static String queryOne(Context context, String sql, String... args) {
		SQLiteDatabase db = open(context);
		Cursor c = db.rawQuery(sql, args);
		// When there are duplicate door rows, this takes whichever row SQLite returns first, since
		// the door queries have no ORDER BY.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}
}
