/*
 * Loads the comments feed from a cursor and reuses NewsfeedGet.parseItems, so each entry carries
 * the text and author of its last comment. parse packs {entries, new_from}. invokeCallback passes
 * both to success, so the caller can ask for the next page with new_from.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;

import org.json.JSONObject;

/**
 * The comments feed: posts, photos and videos with new comments, each with its last comments
 * (newsfeed.getComments, the same items as newsfeed.get plus comments.list).
 */
public class NewsfeedGetComments extends APIRequest {

	Callback callback;

	public NewsfeedGetComments(String from, int count){
		super("newsfeed.getComments");
		// last_comments=1 asks for the comments.list that parseItems reads to fill lastComment;
		// unlike newsfeed.get, no offset is sent.
		param("from", from).param("count", count).param("last_comments", 1);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			// A missing new_from becomes the string "0", so success never receives a null cursor.
			return new Object[]{NewsfeedGet.parseItems(r), r.optString("new_from", "0")};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((NewsEntry[])r[0], (String)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(NewsEntry[] news, String newFrom);
		public abstract void fail(int ecode, String emsg);
	}
}
