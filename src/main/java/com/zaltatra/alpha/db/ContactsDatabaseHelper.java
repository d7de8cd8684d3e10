/*
 * Keeps the recently used remote contacts in a SQLite table keyed by user id, with the time of
 * last use kept for ordering. Each method opens the database, performs one operation and closes
 * it, so no connection is held between calls. addOrUpdateContact works as an upsert: it updates by
 * id and inserts only when no row matched.
 */
package com.zaltatra.alpha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent contacts: one row per remote user id, most recently used first.
 */
public class ContactsDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "contacts.db";
	/**
	 * Raising this number makes onUpgrade drop the table, losing every stored contact.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE = "contacts";
	private static final String COL_ID = "id";
	private static final String COL_NAME = "name";
	private static final String COL_DEVICE = "device";
	private static final String COL_LAST_USED = "last_used";

	public ContactsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY, " + COL_NAME + " TEXT, "
				+ COL_DEVICE + " TEXT, " + COL_LAST_USED + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Adds the contact or, if its id is known, updates its name and use time. A null device keeps
	 * the stored one (contacts typed in by name and key carry no device).
	 */
	public void addOrUpdateContact(Contact contact) {
		ContentValues values = new ContentValues();
		values.put(COL_NAME, contact.getName());
		// The use time is refreshed on every call, which moves the contact to the top of
		// getAllContacts.
		values.put(COL_LAST_USED, System.currentTimeMillis());
		if (contact.getDevice() != null) {
			values.put(COL_DEVICE, contact.getDevice());
		}
		SQLiteDatabase db = getWritableDatabase();
		try {
			String[] args = { String.valueOf(contact.getId()) };
			// update returns the number of rows it changed; 0 means the id is new, and only then
			// is the id added to the values for the insert.
			if (db.update(TABLE, values, COL_ID + " = ?", args) == 0) {
				values.put(COL_ID, contact.getId());
				db.insert(TABLE, null, values);
			}
		} finally {
			db.close();
		}
	}

	public List<Contact> getAllContacts() {
		List<Contact> contacts = new ArrayList<Contact>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor cursor = db.query(TABLE, new String[] { COL_ID, COL_NAME, COL_DEVICE }, null, null, null, null,
					COL_LAST_USED + " DESC");
			try {
				while (cursor.moveToNext()) {
					// The column indexes follow the projection order: id, name, device.
					contacts.add(new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return contacts;
	}

	public void deleteContact(Contact contact) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(TABLE, COL_ID + " = ?", new String[] { String.valueOf(contact.getId()) });
		} finally {
			db.close();
		}
	}
}
