package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The first page of the news feed, in feed order. Its table is one of three of the same shape in
 * news.db: NewsfeedCommentsCache and UserWallCache keep theirs through the package methods here,
 * which take the table's name.
 */
public class NewsfeedCache {
	public static NewsEntry[] get(Context context) {
		return get(context, "news", null);
	}

	/** Only the plain posts (type 0), for the widget. */
	public static NewsEntry[] getPostsOnly(Context context) {
		return get(context, "news", "`type`=0");
	}

	public static void replace(NewsEntry[] news, Context context) {
		replace(context, "news", news);
	}

	/** Puts the entry first, as the feed shows a new post. */
	public static void add(NewsEntry e, Context context) {
		add(context, "news", e);
	}

	public static void remove(int oid, int pid, Context context) {
		remove(context, "news", oid, pid);
	}

	/** An oid of 0 matches any owner, as in NewsView.update. */
	public static void update(Context context, int oid, int pid, int likes, int comments, boolean liked, boolean retweeted) {
		update(context, "news", oid, pid, likes, comments, liked);
	}

	public static boolean hasEntries(Context context) {
		return hasEntries(context, "news");
	}

	public static int getUpdateTime(Context context) {
		return getUpdateTime(context, "news");
	}

	/**
	 * Loads the table's entries in list order, with the likes, comments and liked flag as last
	 * updated. Returns an empty array if there are no rows or the read fails.
	 */
	static NewsEntry[] get(Context context, String table, String where) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		NewsEntry[] rs = new NewsEntry[0];
		try {
			Cursor c = db.query(table, new String[]{"likes", "comments", "liked", "entry"}, where, null, null, null, "pos");
			if (c != null && c.getCount() > 0) {
				rs = new NewsEntry[c.getCount()];
				c.moveToFirst();
				int i = 0;
				do {
					byte[] b = c.getBlob(3);
					Parcel p = Parcel.obtain();
					p.unmarshall(b, 0, b.length);
					p.setDataPosition(0);
					NewsEntry e = NewsEntry.CREATOR.createFromParcel(p);
					p.recycle();
					e.numLikes = c.getInt(0);
					e.numComments = c.getInt(1);
					e.flag(8, c.getInt(2) == 1);
					rs[i] = e;
					i++;
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading news cache DB!", x);
		}
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return rs;
	}

	/**
	 * Clears the table and inserts the new list in one transaction, then records the update
	 * time. If any insert throws, the old rows stay.
	 */
	static void replace(Context context, String table, NewsEntry[] news) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(table, null, null);
			for (int i = 0; i < news.length; i++)
				db.insert(table, null, values(news[i], i));
			db.setTransactionSuccessful();
		} catch (Exception x) {
			Log.e("vk", "Error writing news cache DB!", x);
		}
		db.endTransaction();
		db.close();
		helper.close();
		try{
			File f=new File(context.getFilesDir(), table+"_last_update");
			DataOutputStream out=new DataOutputStream(new FileOutputStream(f));
			try{
				out.writeInt((int) (System.currentTimeMillis()/1000));
			}finally{
				out.close();
			}
		}catch(Exception x){}
	}

	static void add(Context context, String table, NewsEntry e) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			Cursor c = db.rawQuery("SELECT IFNULL(MIN(`pos`), 0) FROM `"+table+"`", null);
			c.moveToFirst();
			int pos = c.getInt(0) - 1;
			c.close();
			db.insert(table, null, values(e, pos));
		} catch (Exception x) {
			Log.e("vk", "Error writing news cache DB!", x);
		}
		db.close();
		helper.close();
	}

	/** An oid of 0 matches any owner. */
	static void remove(Context context, String table, int oid, int pid) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			if (oid == 0)
				db.delete(table, "`pid`=?", new String[]{pid + ""});
			else
				db.delete(table, "`pid`=? AND `uid`=?", new String[]{pid + "", oid + ""});
		} catch (Exception x) {
			Log.e("vk", "Error writing news cache DB!", x);
		}
		db.close();
		helper.close();
	}

	/** An oid of 0 matches any owner. */
	static void update(Context context, String table, int oid, int pid, int likes, int comments, boolean liked) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("likes", likes);
			values.put("comments", comments);
			values.put("liked", liked);
			if (oid == 0)
				db.update(table, values, "`pid`=?", new String[]{pid + ""});
			else
				db.update(table, values, "`pid`=? AND `uid`=?", new String[]{pid + "", oid + ""});
		} catch (Exception x) {
			Log.e("vk", "Error writing news cache DB!", x);
		}
		db.close();
		helper.close();
	}

	static boolean hasEntries(Context context, String table) {
		boolean r;
		try {
			CacheOpenHelper helper = new CacheOpenHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM `"+table+"`", null);
			c.moveToFirst();
			r = c.getInt(0) > 0;
			c.close();
			db.close();
			helper.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading news cache DB!", x);
			r=false;
		}
		return r;
	}

	/**
	 * The time of the last replace() in seconds. If the file is missing or unreadable, it returns
	 * the current time instead.
	 */
	static int getUpdateTime(Context context, String table) {
		try{
			File f=new File(context.getFilesDir(), table+"_last_update");
			DataInputStream in=new DataInputStream(new FileInputStream(f));
			try{
				return in.readInt();
			}finally{
				in.close();
			}
		}catch(Exception x){}
		return (int) (System.currentTimeMillis()/1000);
	}

	private static ContentValues values(NewsEntry e, int pos) {
		Parcel p = Parcel.obtain();
		e.writeToParcel(p, 0);
		ContentValues values = new ContentValues();
		values.put("uid", e.ownerID);
		values.put("pid", e.postID);
		values.put("pos", pos);
		values.put("type", e.type);
		values.put("likes", e.numLikes);
		values.put("comments", e.numComments);
		values.put("liked", e.flag(8));
		values.put("entry", p.marshall());
		p.recycle();
		return values;
	}

	private static class CacheOpenHelper extends RetryingOpenHelper {
		public CacheOpenHelper(Context context) {
			super(context, "news.db", 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CacheTables.createNews(db);
		}
	}
}
