package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Answers a call; parse yields String[]{server, up_stream, down_stream, params}: the RTMP host, the
 * stream this side publishes, the caller's stream it plays, and the second param of connect.
 */
public class VoipReply extends APIRequest {

	Callback callback;

	public VoipReply(int callID, int fromID){
		super("voip.reply");
		param("call_id", callID).param("from_id", fromID);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			return new String[]{r.getString("server"), r.getString("up_stream"), r.getString("down_stream"), r.getString("params")};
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
				String[] r=(String[])result;
				callback.success(r[0], r[1], r[2], r[3]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(String server, String upStream, String downStream, String params);
		public abstract void fail(int ecode, String emsg);
	}
}
