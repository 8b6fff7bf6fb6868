/*
 * Sends fave.getPosts with extended set and reuses NewsfeedGet.parseItems to turn the response
 * object into NewsEntry items. The Callback gets the entries and the count, or an error's code and
 * message.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;

import org.json.JSONObject;

/**
 * The posts the user likes (fave.getPosts, extended: {count, items, profiles, groups}, the items
 * as on the news feed).
 */
public class FaveGetPosts extends APIRequest {

	Callback callback;

	public FaveGetPosts(int offset, int count){
		super("fave.getPosts");
		// extended 1 brings the profiles and groups along with the items, in the shape parseItems
		// reads from a feed answer.
		param("offset", offset).param("count", count).param("extended", 1);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			// Unlike the photo and video requests, the entries come first and the total second,
			// and invokeCallback's casts follow that order.
			return new Object[]{NewsfeedGet.parseItems(r), r.getInt("count")};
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
				callback.success((NewsEntry[])r[0], (Integer)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(NewsEntry[] news, int total);
		public abstract void fail(int ecode, String emsg);
	}
}
