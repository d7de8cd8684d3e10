/*
 * Stores received quick actions in a SQLite table whose row ids the database assigns, so the id
 * that addQuickAction returns is the handle for deleting that action later. Each method opens the
 * database for one operation and closes it again. The listing orders by descending id, so the most
 * recently added action comes first.
 */
package com.zaltatra.alpha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Received quick actions waiting to be performed.
 */
public class QuickActionsDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "quick_actions.db";
	/**
	 * Raising this number makes onUpgrade drop the table along with every pending action.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE = "quick_actions";
	private static final String COL_ID = "_id";
	private static final String COL_SRC_ID = "src_id";
	private static final String COL_DATA = "data";

	public QuickActionsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps the ids of deleted rows from being reused, so an old id never names
		// a newer action.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_SRC_ID + " INTEGER, " + COL_DATA + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Stores the action (its id is ignored) and returns the new row id, or -1 on failure.
	 */
	public int addQuickAction(QuickActionData quickAction) {
		ContentValues values = new ContentValues();
		values.put(COL_SRC_ID, quickAction.getSrcId());
		values.put(COL_DATA, quickAction.getData());
		SQLiteDatabase db = getWritableDatabase();
		try {
			// insert returns a long row id, or -1 on failure, and the cast to int keeps -1 as -1.
			return (int) db.insert(TABLE, null, values);
		} finally {
			db.close();
		}
	}

	public void deleteQuickAction(int id) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// An id with no matching row deletes nothing.
			db.delete(TABLE, COL_ID + " = ?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}

	public int getQuickActionsCount() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			return (int) DatabaseUtils.queryNumEntries(db, TABLE);
		} finally {
			db.close();
		}
	}

	/**
	 * All stored actions, newest first.
	 */
	public List<QuickActionData> getAllQuickActions() {
		List<QuickActionData> list = new ArrayList<QuickActionData>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor cursor = db.query(TABLE, new String[] { COL_ID, COL_SRC_ID, COL_DATA }, null, null, null, null,
					COL_ID + " DESC");
			try {
				while (cursor.moveToNext()) {
					list.add(new QuickActionData(cursor.getInt(0), cursor.getLong(1), cursor.getString(2)));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return list;
	}
}
