/*
 * Joins the phone numbers into one friends.getByPhones request that asks for the usual profile
 * fields plus university_name. parse builds each profile with FriendsGet.profile and then adds the
 * university. invokeCallback passes the Vector, or an error's code and message, to the Callback.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds users by their mobile numbers (the phone's contacts); parse yields their profiles with
 * the university, none of them selected (f false).
 */
public class FriendsGetByPhones extends APIRequest {

	Callback callback;

	public FriendsGetByPhones(Vector<String> phones){
		super("friends.getByPhones");
		// TextUtils.join turns two numbers into "+123,+456", and an empty vector sends an empty
		// string. FIELDS ends with a comma, so "university_name," and the photo field append
		// directly.
		param("phones", TextUtils.join(",", phones)).param("fields", FriendsGet.FIELDS+"university_name,"+FriendsGet.photoField());
	}

	public Object parse(JSONObject o){
		try{
			JSONArray a=o.getJSONArray("response");
			Vector<UserProfile> r=new Vector<UserProfile>();
			// The loop starts at index 0 because the whole answer array is profiles, with no
			// leading count.
			for(int i=0;i<a.length();i++){
				UserProfile p=FriendsGet.profile(a.getJSONObject(i));
				// optString yields "" when the user lists no university.
				p.university=a.getJSONObject(i).optString("university_name");
				r.add(p);
			}
			return r;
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
				callback.success((Vector<UserProfile>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(Vector<UserProfile> data);
		public abstract void fail(int ecode, String emsg);
	}
}
