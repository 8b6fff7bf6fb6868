/*
 * Keeps the user's group list in groups.db, one row per group in the list's order, and reads it
 * back by column position as CacheTables.createGroups lays the columns out. Each method opens its
 * own helper and database and closes both before returning, so calls share no open connection.
 * replace rewrites the whole list, add and remove change single rows, and hasEntries tells whether
 * anything is cached.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvitix.android.Log;
import com.syvitix.android.api.Group;

import java.util.Vector;

public class GroupsCache {
	/** The groups in the order they were stored; empty if there are none or the read fails. */
	public static Vector<Group> get(Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Vector<Group> rs = new Vector<Group>();
		try {
			// Ordering by rowid returns the groups in insertion order, so a list stored by replace
			// comes back in the same order.
			Cursor c = db.query("grouplist", null, null, null, null, null, "rowid");
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					Group g = new Group();
					g.id = c.getInt(0);
					g.name = c.getString(1);
					g.photo = c.getString(2);
					g.type = c.getInt(3);
					g.startTime = c.getInt(4);
					// values() stores admin and closed as 1 or 0, since ContentValues writes
					// booleans to SQLite that way; any other number reads as false.
					g.isAdmin = c.getInt(5) == 1;
					g.isClosed = c.getInt(6) == 1;
					rs.add(g);
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading groups cache DB!", x);
		}
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return rs;
	}

	/**
	 * Clears the table and inserts the new list in one transaction. If any insert throws, the old
	 * rows stay.
	 */
	public static void replace(Vector<Group> groups, Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete is inside the transaction, so it rolls back with a failed insert; with an
			// empty vector the table ends up empty, and hasEntries then returns false.
			db.delete("grouplist", null, null);
			for (Group g : groups)
				db.insert("grouplist", null, values(g));
			db.setTransactionSuccessful();
		} catch (Exception x) {
			Log.e("vk", "Error writing groups cache DB!", x);
		}
		db.endTransaction();
		db.close();
		helper.close();
	}

	public static void add(Group g, Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.insert("grouplist", null, values(g));
		} catch (Exception x) {
			Log.e("vk", "Error writing groups cache DB!", x);
		}
		db.close();
		helper.close();
	}

	public static void remove(int gid, Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Every row with this id is deleted, so a group added twice is removed in full; an id
			// with no row changes nothing.
			db.delete("grouplist", "`id`=?", new String[]{gid + ""});
		} catch (Exception x) {
			Log.e("vk", "Error writing groups cache DB!", x);
		}
		db.close();
		helper.close();
	}

	public static boolean hasEntries(Context context){
		boolean r;
		try {
			CacheOpenHelper helper = new CacheOpenHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM `grouplist`", null);
			c.moveToFirst();
			r = c.getInt(0) > 0;
			c.close();
			db.close();
			helper.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading groups cache DB!", x);
			// A failure to open or read the database counts as no entries, so callers treat the
			// cache as empty.
			r=false;
		}
		return r;
	}

	private static ContentValues values(Group g) {
		ContentValues values = new ContentValues();
		values.put("id", g.id);
		values.put("name", g.name);
		values.put("photo", g.photo);
		values.put("type", g.type);
		values.put("start_time", g.startTime);
		values.put("admin", g.isAdmin);
		values.put("closed", g.isClosed);
		return values;
	}

	private static class CacheOpenHelper extends RetryingOpenHelper {
		public CacheOpenHelper(Context context) {
			super(context, "groups.db", 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CacheTables.createGroups(db);
		}
	}
}
