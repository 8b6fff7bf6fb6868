/*
 * Starts a call to one user via voip.start. parse reads call_id and stream from the response
 * object, and invokeCallback passes them to success, or an error to fail. The other Voip requests
 * take such a call id as their callID.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Calls a user; parse yields Object[]{call_id, stream}, the call and the name of the stream the
 * caller publishes.
 */
public class VoipStart extends APIRequest {

	Callback callback;

	public VoipStart(int uid){
		super("voip.start");
		param("uid", uid);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			// Both keys are required; a missing one throws, is logged, and parse returns null.
			return new Object[]{r.getInt("call_id"), r.getString("stream")};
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
				callback.success((Integer)r[0], (String)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int callID, String upStream);
		public abstract void fail(int ecode, String emsg);
	}
}
