package com.syvitix.android.cache;

import android.content.Context;

import com.syvitix.android.NewsEntry;

/**
 * The first page of the user's own wall, in list order; its table is wall in NewsfeedCache's
 * database. Every post in it is the user's, so posts are known by their id alone.
 */
public class UserWallCache {
	public static NewsEntry[] get(Context context) {
		return NewsfeedCache.get(context, "wall", null);
	}

	public static void replace(NewsEntry[] news, Context context) {
		NewsfeedCache.replace(context, "wall", news);
	}

	/** Puts the post first, as the wall shows a new post. */
	public static void add(NewsEntry e, Context context) {
		NewsfeedCache.add(context, "wall", e);
	}

	public static void remove(int pid, Context context) {
		NewsfeedCache.remove(context, "wall", 0, pid);
	}

	public static void update(Context context, int oid, int pid, int likes, int comments, boolean liked) {
		NewsfeedCache.update(context, "wall", oid, pid, likes, comments, liked);
	}

	public static boolean hasEntries(Context context) {
		return NewsfeedCache.hasEntries(context, "wall");
	}

	public static int getUpdateTime(Context context) {
		return NewsfeedCache.getUpdateTime(context, "wall");
	}
}
