/*
 * Picks getProfiles for a positive id or groups.getById otherwise. parse tells the two answers
 * apart by the gid key and returns the name with a photo URL chosen by screen density.
 * invokeCallback passes that pair, or an error's code and message, to the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * The name and photo of a user, or of a group (a negative id); parse yields Object[]{name, photo}.
 */
public class GetUserNameAndPhoto extends APIRequest {

	Callback callback;

	public GetUserNameAndPhoto(int ownerID){
		super(ownerID>0 ? "getProfiles" : "groups.getById");
		// A user is asked for with the density's photo field; a group id is negated, so owner -42
		// asks for gid 42.
		if(ownerID>0)
			param("uids", ownerID).param("fields", FriendsGet.photoField());
		else
			param("gid", -ownerID);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONArray("response").getJSONObject(0);
			// A group answer carries gid, name and photo or photo_medium, the medium one when
			// density is above 1. A user answer gives first and last name joined by a space, plus
			// the requested FriendsGet photo field.
			if(r.has("gid"))
				return new Object[]{r.getString("name"), r.getString(Global.displayDensity>1 ? "photo_medium" : "photo")};
			return new Object[]{r.getString("first_name")+" "+r.getString("last_name"), r.getString(FriendsGet.photoField())};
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
				callback.success((String)r[0], (String)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(String name, String photo);
		public abstract void fail(int ecode, String emsg);
	}
}
