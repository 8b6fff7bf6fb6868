/*
 * Runs users.search for a page of a query, asking for FriendsGet's fields plus its photo field.
 * parse turns the reply array into a UserProfile array and a total. invokeCallback passes them,
 * profiles first, to success, or an error to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the users whose name matches q; parse yields Object[]{profiles, total}.
 */
public class UsersSearch extends APIRequest {

	Callback callback;

	public UsersSearch(String q, int offset, int count){
		super("users.search");
		param("q", q).param("offset", offset).param("count", count).param("fields", FriendsGet.FIELDS+FriendsGet.photoField());
	}

	public Object parse(JSONObject o){
		try{
			// Element 0 is the total; the users start at index 1.
			JSONArray a=o.getJSONArray("response");
			// profiles(a, 1) skips the total in slot 0, so for a reply [57, {...}, {...}] this
			// yields two profiles and total 57. toArray converts the result to the UserProfile[]
			// the callback takes.
			return new Object[]{FriendsGet.profiles(a, 1).toArray(new UserProfile[0]), a.getInt(0)};
		}catch(Exception e){
			Log.w("vk", e);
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
				// Profiles sit at index 0 and the total at 1 here, unlike the {total, list} order
				// of the other paged requests.
				callback.success((UserProfile[])r[0], (Integer)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(UserProfile[] users, int total);
		public abstract void fail(int ecode, String emsg);
	}
}
