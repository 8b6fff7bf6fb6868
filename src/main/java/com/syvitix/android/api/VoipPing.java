package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls a call; the response is the list of what happened since the last ping of this user:
 * {"type": "received"} (the callee has heard of the call), {"type": "reply", "stream": name of
 * the callee's stream}, {"type": "camera", "enabled": 0|1} (the other side's video) and
 * {"type": "hangup"}. Each event goes to its callback, in order, after success().
 */
public class VoipPing extends APIRequest {

	Callback callback;

	public VoipPing(int callID){
		super("voip.ping");
		param("call_id", callID);
	}

	public Object parse(JSONObject o){
		try{
			return o.getJSONArray("response");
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
				callback.success();
				JSONArray events=(JSONArray)result;
				for(int i=0;i<events.length();i++){
					JSONObject e=events.optJSONObject(i);
					String type=e.optString("type");
					if("received".equals(type))
						callback.onReceived();
					else if("reply".equals(type))
						callback.onReply(e.optString("stream"));
					else if("camera".equals(type))
						callback.onCamera(e.optInt("enabled")==1);
					else if("hangup".equals(type))
						callback.onHangup();
				}
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success();
		public abstract void fail(int ecode, String emsg);
		public abstract void onReceived();
		public abstract void onReply(String downStream);
		public abstract void onHangup();
		public abstract void onCamera(boolean available);
	}
}
