package com.syvitix.android.cache;

import android.content.Context;

import com.syvitix.android.NewsEntry;

/**
 * The first page of the feed's comments tab (posts with their last comment), in list order; its
 * table is news_comments in NewsfeedCache's database.
 */
public class NewsfeedCommentsCache {
	public static NewsEntry[] get(Context context) {
		return NewsfeedCache.get(context, "news_comments", null);
	}

	public static void replace(NewsEntry[] news, Context context) {
		NewsfeedCache.replace(context, "news_comments", news);
	}

	public static void remove(int oid, int pid, Context context) {
		NewsfeedCache.remove(context, "news_comments", oid, pid);
	}

	public static void update(Context context, int oid, int pid, int likes, int comments, boolean liked, boolean retweeted) {
		NewsfeedCache.update(context, "news_comments", oid, pid, likes, comments, liked);
	}

	public static boolean hasEntries(Context context) {
		return NewsfeedCache.hasEntries(context, "news_comments");
	}

	public static int getUpdateTime(Context context) {
		return NewsfeedCache.getUpdateTime(context, "news_comments");
	}
}
