/*
 * Sends friends.delete for one uid and keeps that uid. parse pairs it with the answer's result
 * code, so the Callback learns which user the code belongs to.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Removes a user from the current user's friends; parse yields Object[]{uid, result code}.
 */
public class FriendsDelete extends APIRequest {

	Callback callback;
	/**
	 * Kept beside the parameter because the answer carries only a code, not the uid.
	 */
	int uid;

	public FriendsDelete(int uid){
		super("friends.delete");
		this.uid=uid;
		param("uid", uid);
	}

	public Object parse(JSONObject o){
		try{
			// The response is a bare integer; anything else throws, is logged, and gives null.
			return new Object[]{uid, o.getInt("response")};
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
				callback.success((Integer)r[0], (Integer)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int uid, int result);
		public abstract void fail(int ecode, String emsg);
	}
}
