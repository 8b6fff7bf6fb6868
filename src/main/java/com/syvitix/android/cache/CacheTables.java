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
	 * so FriendsCache.update updates a friend's row in place and inserts only a new uid.
	 */
	public static void createFriends(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `friendlist`");
		db.execSQL("CREATE TABLE `friendlist` (`uid` INTEGER PRIMARY KEY, `firstname` TEXT, `lastname` TEXT, `photo` TEXT, `bday` INTEGER, `bmonth` INTEGER, `byear` INTEGER, `name_r` TEXT)");
	}

	/**
	 * NewsfeedCache (table news), NewsfeedCommentsCache (news_comments) and UserWallCache (wall):
	 * owner, post id, position in the list, type, likes, comments, liked, and the whole entry as a
	 * marshalled Parcel. likes, comments and liked are kept apart so that update() changes them in
	 * place; get() puts them back into the entry.
	 */
	public static void createNews(SQLiteDatabase db){
		for(String t:new String[]{"news", "news_comments", "wall"}){
			db.execSQL("DROP TABLE IF EXISTS `"+t+"`");
			db.execSQL("CREATE TABLE `"+t+"` (`uid` INTEGER, `pid` INTEGER, `pos` INTEGER, `type` INTEGER, `likes` INTEGER, `comments` INTEGER, `liked` INTEGER, `entry` BLOB)");
		}
	}

	/** GroupsCache: id, name, photo, type, start_time, admin, closed; rows in the list's order. */
	public static void createGroups(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `grouplist`");
		db.execSQL("CREATE TABLE `grouplist` (`id` INTEGER, `name` TEXT, `photo` TEXT, `type` INTEGER, `start_time` INTEGER, `admin` INTEGER, `closed` INTEGER)");
	}

	/** ChatCache: peer, message id, time, and the message as a marshalled Parcel. */
	public static void createChats(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `messages`");
		db.execSQL("CREATE TABLE `messages` (`peer` INTEGER, `mid` INTEGER, `time` INTEGER, `message` BLOB, UNIQUE (`peer`, `mid`))");
	}

	/**
	 * AudioCache: one row per complete file. user is 1 when the user saved the track (not only
	 * played it), last_played is in seconds.
	 */
	public static void createAudio(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS `audiolist`");
		db.execSQL("CREATE TABLE `audiolist` (`oid` INTEGER, `aid` INTEGER, `artist` TEXT, `title` TEXT, `duration` INTEGER, `url` TEXT, `user` INTEGER, `last_played` INTEGER, UNIQUE (`oid`, `aid`))");
	}
}
