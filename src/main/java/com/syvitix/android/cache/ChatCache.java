package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.syvitix.android.Log;
import com.syvitix.android.Message;

import java.util.ArrayList;

/**
 * The message history of each dialog, by peer id (2000000000+chat id for a chat). Times are the
 * messages' own (Global.timeDiff+date), as in DialogEntry.time.
 */
public class ChatCache {
	/** The time of the newest cached message with this peer, 0 when none is cached. */
	public static int getLastDate(Context context, int peer) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		int r = 0;
		try {
			Cursor c = db.rawQuery("SELECT MAX(`time`) FROM `messages` WHERE `peer`=?", new String[]{peer + ""});
			c.moveToFirst();
			r = c.getInt(0);
			c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading chat cache DB!", x);
		}
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return r;
	}

	/** The cached messages with this peer, oldest first. */
	public static ArrayList<Message> get(Context context, int peer) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<Message> r = new ArrayList<Message>();
		try {
			Cursor c = db.rawQuery("SELECT `message` FROM `messages` WHERE `peer`=? ORDER BY `time`, `mid`", new String[]{peer + ""});
			while (c.moveToNext()) {
				byte[] data = c.getBlob(0);
				Parcel p = Parcel.obtain();
				p.unmarshall(data, 0, data.length);
				p.setDataPosition(0);
				r.add(Message.CREATOR.createFromParcel(p));
				p.recycle();
			}
			c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading chat cache DB!", x);
		}
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Stores the messages with this peer in one transaction, a message already cached being
	 * replaced. With replace set, the peer's old history is dropped first, so a fresh page leaves
	 * no gap between it and older messages.
	 */
	public static void add(Context context, int peer, ArrayList<Message> msgs, boolean replace) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			if (replace)
				db.delete("messages", "`peer`=?", new String[]{peer + ""});
			for (Message m : msgs) {
				Parcel p = Parcel.obtain();
				m.writeToParcel(p, 0);
				ContentValues values = new ContentValues();
				values.put("peer", peer);
				values.put("mid", m.id);
				values.put("time", m.time);
				values.put("message", p.marshall());
				p.recycle();
				db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} catch (Exception x) {
			Log.e("vk", "Error writing chat cache DB!", x);
		}
		db.endTransaction();
		db.close();
		helper.close();
	}

	private static class CacheOpenHelper extends RetryingOpenHelper {
		public CacheOpenHelper(Context context) {
			super(context, "chats.db", 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CacheTables.createChats(db);
		}
	}
}
