/*
 * Searches posts by text and parses the matches with NewsfeedGet.parseItems, returning the entries
 * together with the paging cursor. parse builds {entries, new_from, new_offset}, the same triple
 * that NewsfeedGet returns, and invokeCallback unpacks it for success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;

import org.json.JSONObject;

/**
 * Posts that hold the query (newsfeed.search, extended: the items of newsfeed.get with their
 * authors, and the next page's new_from / new_offset).
 */
public class NewsfeedSearch extends APIRequest {

	Callback callback;

	public NewsfeedSearch(String q, String from, int offset, int count){
		super("newsfeed.search");
		// extended=1 asks for profiles and groups next to the items. Without them the author map
		// in parseItems would be empty, and entries would get no userName or photo.
		param("q", q).param("from", from).param("offset", offset).param("count", count).param("extended", 1);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			// Absent paging fields default to "0" and 0, so the casts in invokeCallback always
			// find a String and an Integer.
			return new Object[]{NewsfeedGet.parseItems(r), r.optString("new_from", "0"), r.optInt("new_offset")};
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
				callback.success((NewsEntry[])r[0], (String)r[1], (Integer)r[2]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(NewsEntry[] news, String newFrom, int newOffset);
		public abstract void fail(int ecode, String emsg);
	}
}
