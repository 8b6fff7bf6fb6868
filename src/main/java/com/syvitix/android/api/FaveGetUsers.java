package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.List;

import org.json.JSONObject;

/**
 * The users in the current user's bookmarks, all at once; fave.getUsers gives only their names,
 * so getProfiles in the same execute call gives the photos and online.
 */
public class FaveGetUsers extends APIRequest {

	Callback callback;

	public FaveGetUsers(){
		super("execute");
		param("code", "var f=API.fave.getUsers();return API.getProfiles({uids:f@.uid,fields:\""+FriendsGet.FIELDS+FriendsGet.photoField()+"\"});");
	}

	public Object parse(JSONObject o){
		try{
			return FriendsGet.profiles(o.getJSONArray("response"), 0);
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
				callback.success((List<UserProfile>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(List<UserProfile> users);
		public abstract void fail(int ecode, String emsg);
	}
}
