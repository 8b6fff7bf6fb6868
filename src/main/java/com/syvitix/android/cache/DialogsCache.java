/*
 * Keeps a local SQLite copy of the dialog list in the dialogslist table of dialogs.db, plus a
 * last-update time in a separate file. Every public method builds its own CacheOpenHelper, opens
 * the database, does one read or write and closes both again, so no connection or state is shared
 * between calls. Errors from queries and inserts are logged and swallowed, so callers see an empty
 * result, false or no change instead of an exception. replace swaps the whole list at once, while
 * add and update change single rows keyed by uid.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvitix.android.DialogEntry;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class DialogsCache {
	/**
	 * Reads all cached dialogs newest first. Columns are read by position, so the reads depend on
	 * the column order of the table CacheTables creates. The array is sized from the cursor count,
	 * so an exception mid-loop leaves the later slots null. An empty table or a failed query
	 * yields a zero-length array.
	 */
	public static DialogEntry[] get(Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		DialogEntry[] rs = new DialogEntry[0];
		try {
			Cursor c = db.query("dialogslist", null, null, null, null, null, "time desc");
			if (c != null && c.getCount() > 0) {
				rs = new DialogEntry[c.getCount()];
				c.moveToFirst();
				int i = 0;
				do {
					DialogEntry p = new DialogEntry();
					p.profile = new UserProfile();
					p.profile.uid = c.getInt(0);
					p.profile.photo = c.getString(1);
					p.profile.fullName = c.getString(2);
					p.setLastMessage(c.getString(3));
					p.time = c.getInt(4);
					// readstate is written as a boolean by replace and add, which SQLite stores as
					// 1 or 0, so 1 reads back as true.
					p.readState = c.getInt(5)==1;
					// Conference status is not a stored column; it is derived from the uid each
					// time a row is read.
					p.isConference=p.profile.uid>2000000000;
					p.attachmentType = c.getInt(6);
					p.lastMsgPhoto = c.getString(7);
					rs[i] = p;
					i++;
				} while (c.moveToNext());
			}
			if (c != null) c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading dialogs cache DB!", x);
		}
		// Closing has its own try so that a failure on close still returns whatever was read.
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return rs;
	}

	/**
	 * Replaces the whole list. The delete and all inserts share one transaction, so if any insert
	 * throws, setTransactionSuccessful is skipped, endTransaction rolls back and the previous rows
	 * stay.
	 */
	public static void replace(Vector<DialogEntry> profiles, Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("dialogslist", null, null);
			for (DialogEntry p : profiles) {
				ContentValues values = new ContentValues();
				values.put("uid", p.profile.uid);
				values.put("photo", p.profile.photo);
				values.put("title", p.profile.fullName);
				values.put("lastmsg", p.lastMessage);
				values.put("time", p.time);
				values.put("readstate", p.readState);
				values.put("attach_type", p.attachmentType);
				values.put("photo2", p.lastMsgPhoto);
				db.insert("dialogslist", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception x) {
			Log.e("vk", "Error writing dialogs cache DB!", x);
		}
		db.endTransaction();
		db.close();
		helper.close();
	}

	/**
	 * Inserts one row outside any transaction and does not check for an existing row with the same
	 * uid.
	 */
	public static void add(DialogEntry p, Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("uid", p.profile.uid);
			values.put("photo", p.profile.photo);
			values.put("title", p.profile.fullName);
			values.put("lastmsg", p.lastMessage);
			values.put("time", p.time);
			values.put("readstate", p.readState);
			values.put("attach_type", p.attachmentType);
			values.put("photo2", p.lastMsgPhoto);
			db.insert("dialogslist", null, values);
		} catch (Exception x) {
			Log.e("vk", "Error writing dialogs cache DB!", x);
		}
		db.close();
		helper.close();
	}
	
	/**
	 * Changes the cached row for uid and reports whether any row matched. It returns false both
	 * when no row has this uid and when the update throws.
	 */
	public static boolean update(Context context, int uid, String lastmsg, boolean readstate){
		boolean result;
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values=new ContentValues();
			// With lastmsg null, only readstate changes and the stored time is left as it was.
			if(lastmsg!=null){
				values.put("lastmsg", lastmsg);
				// The time is stored in whole seconds, which fit in an int where milliseconds
				// would not.
				values.put("time", (int) (System.currentTimeMillis() / 1000L));
			}
			values.put("readstate", readstate);
			result=db.update("dialogslist", values, "uid="+uid, null)>0;
		} catch (Exception x) {
			Log.e("vk", "Error writing dialogs cache DB!", x);
			result=false;
		}
		db.close();
		helper.close();
		return result;
	}

	public static void remove(int oid, int pid, Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.delete("news", "`pid`=" + pid + " AND `uid`=" + oid, null);
		} catch (Exception x) {
			Log.e("vk", "Error writing dialogs cache DB!", x);
		}
		db.close();
		helper.close();
	}
	
	/**
	 * Counts rows instead of loading them. Any failure, including a failure to open the database,
	 * reads as false.
	 */
	public static boolean hasEntries(Context context){
		boolean r;
		try {
			CacheOpenHelper helper = new CacheOpenHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM `dialogslist`", null);
			c.moveToFirst();
			r = c.getInt(0) > 0;
			
			c.close();
			db.close();
			helper.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading dialogs cache DB!", x);
			r=false;
		}
		return r;
	}
	
	/**
	 * Returns the stored update time, or the current time in seconds when the file is missing or
	 * unreadable, so a first run reports now rather than zero.
	 */
	public static int getUpdateTime(Context context){
		try{
			File f=new File(context.getFilesDir(), "dialogs_last_update");
			DataInputStream in=new DataInputStream(new FileInputStream(f));
			try{
				return in.readInt();
			}finally{
				in.close();
			}
		}catch(Exception x){}
		return (int) (System.currentTimeMillis()/1000);
	}
	
	/**
	 * Writes t as four big-endian bytes through DataOutputStream, the format getUpdateTime reads
	 * back. Write errors are ignored.
	 */
	public static void setUpdateTime(Context context, int t){
		try{
			File f=new File(context.getFilesDir(), "dialogs_last_update");
			f.createNewFile();
			DataOutputStream out=new DataOutputStream(new FileOutputStream(f));
			try{
				out.writeInt(t);
			}finally{
				out.close();
			}
		}catch(Exception x){}
	}

	/**
	 * Opens dialogs.db at schema version 3.
	 */
	private static class CacheOpenHelper extends SQLiteOpenHelper {
		public CacheOpenHelper(Context context) {
			super(context, "dialogs.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CacheTables.createDialogs(db);
		}

		/**
		 * An older version of any number is upgraded by rerunning the table creation in
		 * CacheTables; no migration specific to each version happens here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
		
		/**
		 * Retries every 10 ms until the database opens, so it never returns null but can block the
		 * calling thread for as long as opening keeps failing.
		 */
		@Override
		public SQLiteDatabase getReadableDatabase(){
			SQLiteDatabase db=null;
			while(db==null){
				try{
					db=super.getReadableDatabase();
				}catch(Exception x){
					try{
						Thread.sleep(10);
					}catch(Exception y){}
				}
			}
			return db;
		}
		
		/**
		 * Uses the same retry loop as getReadableDatabase, but for write access.
		 */
		@Override
		public SQLiteDatabase getWritableDatabase(){
			SQLiteDatabase db=null;
			while(db==null){
				try{
					db=super.getWritableDatabase();
				}catch(Exception x){
					try{
						Thread.sleep(10);
					}catch(Exception y){}
				}
			}
			return db;
		}
	}
}
