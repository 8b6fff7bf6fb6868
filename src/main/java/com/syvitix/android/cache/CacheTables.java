package com.syvitix.android.cache;

import android.database.sqlite.SQLiteDatabase;

/**
 * The cache databases' tables. The caches read columns by position, so each table's column order
 * is the one their readers expect. Every create drops the old table first, because onUpgrade
 * runs it again.
 */
public class CacheTables {

	/** DialogsCache: uid, photo, title, lastmsg, time, readstate, attach_type, photo2. */
	public static void createDialogs(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `dialogslist`");
		db.execSQL("CREATE TABLE `dialogslist` (`uid` INTEGER, `photo` TEXT, `title` TEXT, `lastmsg` TEXT, `time` INTEGER, `readstate` INTEGER, `attach_type` INTEGER, `photo2` TEXT)");
	}

	/**
	 * FriendsCache: uid, firstname, lastname, photo, bday, bmonth, byear, name_r. uid is unique,
	 * so FriendsCache.update's insert with conflict replace updates a friend's row.
	 */
	public static void createFriends(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `friendlist`");
		db.execSQL("CREATE TABLE `friendlist` (`uid` INTEGER PRIMARY KEY, `firstname` TEXT, `lastname` TEXT, `photo` TEXT, `bday` INTEGER, `bmonth` INTEGER, `byear` INTEGER, `name_r` TEXT)");
	}
}
