/*
 * Caches the friend list in the friendlist table of friends.db. Each method builds its own helper
 * and connection, does its work and closes them, so calls share nothing. replace rewrites the
 * whole table and also stores each friend's birthday, split into day, month and year columns,
 * along with the university field. add and update do not write those columns, so only rows stored
 * by replace carry birthdays, which getBirthdays reads back to list friends whose birthday is
 * today or tomorrow. Query and write errors are logged and swallowed.
 */
package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class FriendsCache {
	/**
	 * Returns every cached friend in table order. fullName joins the first and last name with a
	 * space, so a null part appears as the text null.
	 */
	public static UserProfile[] get(Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		UserProfile[] rs = new UserProfile[0];
		try {
			Cursor c = db.query("friendlist", null, null, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				rs = new UserProfile[c.getCount()];
				c.moveToFirst();
				int i = 0;
				do {
					UserProfile p = new UserProfile();
					p.uid = c.getInt(0);
					p.firstName = c.getString(1);
					p.lastName = c.getString(2);
					p.fullName = p.firstName + " " + p.lastName;
					p.photo = c.getString(3);
					rs[i] = p;
					i++;
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading friends cache DB!", x);
		}
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return rs;
	}
	
	/**
	 * Returns at most count friends. The loop test runs after each add, so with count 3 and ten
	 * rows the loop stops after the third row. A table with rows yields at least one row even when
	 * count is zero or negative.
	 */
	public static ArrayList<UserProfile> get(Context context, int count) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<UserProfile> rs = new ArrayList<UserProfile>();
		try {
			Cursor c = db.query("friendlist", null, null, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				int i = 0;
				do {
					UserProfile p = new UserProfile();
					p.uid = c.getInt(0);
					p.firstName = c.getString(1);
					p.lastName = c.getString(2);
					p.fullName = p.firstName + " " + p.lastName;
					p.photo = c.getString(3);
					rs.add(p);
					i++;
				} while (i < count && c.moveToNext());
			}
			if (c != null)
				c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading friends cache DB!", x);
		}
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return rs;
	}
	
	/**
	 * Looks up one friend by uid. Returns null when no row matches or the query fails.
	 */
	public static UserProfile getOneUser(Context context, int uid) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		UserProfile p=null;
		try {
			Cursor c = db.query("friendlist", null, "uid="+uid, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				p = new UserProfile();
				p.uid = c.getInt(0);
				p.firstName = c.getString(1);
				p.lastName = c.getString(2);
				p.fullName = p.firstName + " " + p.lastName;
				p.photo = c.getString(3);
			}
			if (c != null)
				c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading friends cache DB!", x);
		}
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return p;
	}

	/**
	 * Rebuilds the table inside one transaction. Any exception, such as a malformed birthday,
	 * rolls back to the previous rows, and failures to open the database are swallowed by the
	 * outer catch.
	 */
	public static void replace(UserProfile[] profiles, Context context) {
		Log.d("vk", "replace friends cache");
		try {
			CacheOpenHelper helper = new CacheOpenHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("friendlist", null, null);
				for (UserProfile p : profiles) {
					ContentValues values = new ContentValues();
					values.put("uid", p.uid);
					values.put("firstname", p.firstName);
					values.put("lastname", p.lastName);
					values.put("photo", p.photo);
					values.put("name_r", p.university);
					// bdate is parsed as day.month[.year]. For example, "12.5.1990" gives bday 12,
					// bmonth 5 and byear 1990, "12.5" leaves byear unset, and a value with no dot
					// stores no birthday at all. A part that is not numeric throws
					// NumberFormatException and aborts the whole replace.
					if(p.bdate!=null && p.bdate.length()>0){
						String[] bd=p.bdate.split("\\.");
						if(bd.length>1){
							values.put("bday", Integer.parseInt(bd[0]));
							values.put("bmonth", Integer.parseInt(bd[1]));
							if(bd.length>2)
								values.put("byear", Integer.parseInt(bd[2]));
						}
					}
					db.insert("friendlist", null, values);
					// Pauses 1 ms after every row, so replacing 500 friends takes at least half a
					// second.
					Thread.sleep(1);
				}
				db.setTransactionSuccessful();
			} catch (Exception x) {
				Log.e("vk", "Error writing news cache DB!", x);
			} finally {
				db.endTransaction();
			}
			db.close();
			helper.close();
		} catch (Exception x) {
		}
	}
	
	/**
	 * Upserts each profile by uid and deletes the removed uids, inside one transaction. Only uid,
	 * names and photo are written.
	 */
	public static void update(ArrayList<UserProfile> update, ArrayList<Integer> remove, Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// insertWithOnConflict is looked up reflectively since it only exists from API 8
			Method iwcMethod = null;
			// Build.VERSION.SDK holds the API level as a string, so it is parsed before the
			// comparison.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8)
				iwcMethod = db.getClass().getMethod("insertWithOnConflict", String.class, String.class, ContentValues.class, int.class);
			
			// On API 8 and later, each profile is first updated by uid. Only if no row matched is
			// it inserted, with conflict algorithm 5, which is SQLiteDatabase.CONFLICT_REPLACE.
			for(UserProfile p:update){
				ContentValues values = new ContentValues();
				values.put("uid", p.uid);
				values.put("firstname", p.firstName);
				values.put("lastname", p.lastName);
				values.put("photo", p.photo);
				// Before API 8 the code tries a plain insert. When the insert raises
				// SQLiteConstraintException, it updates the other columns of the row with that uid
				// instead.
				if(iwcMethod==null){
					try{
						db.insert("friendlist", null, values);
					}catch(SQLiteConstraintException e){
						values.remove("uid");
						db.update("friendlist", values, "uid="+p.uid, null);
					}
				}else if(db.update("friendlist", values, "uid=?", new String[]{String.valueOf(p.uid)})==0)
					iwcMethod.invoke(db, "friendlist", null, values, 5); 
			}
			// Removals run after the updates, so a uid that is in both lists ends up deleted.
			for(int uid:remove)
				db.delete("friendlist", "uid=?", new String[]{String.valueOf(uid)});
			db.setTransactionSuccessful();
		} catch (Exception x) {
			Log.e("vk", "Error writing friends cache DB!", x);
		} finally {
			db.endTransaction();
		}
		db.close();
		helper.close();
	}
	
	/**
	 * Inserts a single friend without birthday or university columns and without checking for an
	 * existing uid.
	 */
	public static void add(UserProfile p, Context context){
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("uid", p.uid);
			values.put("firstname", p.firstName);
			values.put("lastname", p.lastName);
			values.put("photo", p.photo);
			db.insert("friendlist", null, values);
		} catch (Exception x) {
			Log.e("vk", "Error writing friends cache DB!", x);
		}
		db.close();
		helper.close();
	}
	
	/**
	 * Deletes every row for uid. A uid that is not in the cache changes nothing.
	 */
	public static void remove(int uid, Context context){
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.delete("friendlist", "`uid`="+uid, null);
		} catch (Exception x) {
			Log.e("vk", "Error writing friends cache DB!", x);
		}
		db.close();
		helper.close();
	}
	
	/**
	 * Counts rows instead of loading them. Any failure reads as false.
	 */
	public static boolean hasEntries(Context context){
		boolean r;
		try {
			CacheOpenHelper helper = new CacheOpenHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM `friendlist`", null);
			c.moveToFirst();
			r = c.getInt(0) > 0;
			c.close();
			db.close();
			helper.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading friends cache DB!", x);
			r=false;
		}
		return r;
	}
	
	/**
	 * Finds friends whose stored birthday is today or tomorrow. Tomorrow is now plus 86400000 ms,
	 * which is 24 hours, and Date.getMonth counts from zero, so 1 is added. Sorting by bmonth and
	 * then bday means that on 31 December the 1 January birthdays come before today's.
	 */
	public static ArrayList<UserProfile> getBirthdays(Context context, int numDays) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<UserProfile> rs = new ArrayList<UserProfile>();
		try {
			Date d=new Date(System.currentTimeMillis());
			Date d2=new Date(System.currentTimeMillis()+86400000l);
			Cursor c = db.query("friendlist", null, String.format("(bday=%d AND bmonth=%d) OR (bday=%d AND bmonth=%d)", d.getDate(), d.getMonth()+1, d2.getDate(), d2.getMonth()+1), null, null, null, "bmonth,bday");
			Log.i("vk", "num="+c.getCount());
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					UserProfile p = new UserProfile();
					p.uid = c.getInt(0);
					p.firstName = c.getString(1);
					p.lastName = c.getString(2);
					p.fullName = p.firstName + " " + p.lastName;
					p.photo = c.getString(3);
					// bdate is rebuilt from the separate columns in the same day.month.year form
					// that replace parses.
					p.bdate=c.getInt(4)+"."+c.getInt(5)+"."+c.getInt(6);
					p.university=c.getString(7);
					rs.add(p);
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading friends cache DB!", x);
		}
		try {
			db.close();
			helper.close();
		} catch (Exception e) {
		}
		return rs;
	}

	/**
	 * Opens friends.db at schema version 4. An upgrade reruns the table creation in CacheTables.
	 */
	private static class CacheOpenHelper extends SQLiteOpenHelper {
		public CacheOpenHelper(Context context) {
			super(context, "friends.db", null, 4);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CacheTables.createFriends(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

		/**
		 * Retries every 10 ms until the database opens, so it never returns null but can block the
		 * calling thread.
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
