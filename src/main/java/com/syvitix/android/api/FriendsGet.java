package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's friends (userID 0: the current user's), or the friends the current user and userID
 * have in common; parse yields the profiles. The caller may add param("order", "hints").
 */
public class FriendsGet extends APIRequest {

	static final String FIELDS="first_name,last_name,online,bdate,";

	Callback callback;

	public FriendsGet(int userID, boolean mutual){
		super(mutual ? "execute" : "friends.get");
		// friends.getMutual gives only uids, so the profiles come from getProfiles in the same
		// execute call.
		if(mutual)
			param("code", "return API.getProfiles({uids:API.friends.getMutual({target_uid:"+userID+"}),fields:\""+FIELDS+photoField()+"\"});");
		else{
			if(userID>0)
				param("uid", userID);
			param("fields", FIELDS+photoField());
		}
	}

	/** The photo field for this screen's density. */
	public static String photoField(){
		return Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec";
	}

	/** A profile of an answer: uid, names, the photo for this screen's density, online, birthday. */
	public static UserProfile profile(JSONObject jp) throws JSONException{
		UserProfile p=new UserProfile();
		p.uid=jp.getInt("uid");
		p.firstName=jp.getString("first_name");
		p.lastName=jp.getString("last_name");
		p.fullName=p.firstName+" "+p.lastName;
		p.photo=jp.optString(photoField());
		p.online=Global.getUserOnlineStatus(jp);
		p.bdate=jp.optString("bdate", null);
		return p;
	}

	/** The profiles of an array from index start. */
	static Vector<UserProfile> profiles(JSONArray a, int start) throws JSONException{
		Vector<UserProfile> r=new Vector<UserProfile>();
		for(int i=start;i<a.length();i++)
			r.add(profile(a.getJSONObject(i)));
		return r;
	}

	public Object parse(JSONObject o){
		try{
			return profiles(o.getJSONArray("response"), 0).toArray(new UserProfile[0]);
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
				callback.success((UserProfile[])result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(UserProfile[] list);
		public abstract void fail(int ecode, String emsg);
	}
}
