package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Asks for the media server of a new call; parse yields String[]{server, param1, param2}: the RTMP
 * host ("host[:port]") and the two params of its connect.
 */
public class VoipInit extends APIRequest {

	Callback callback;

	public VoipInit(){
		super("voip.init");
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			return new String[]{r.getString("server"), r.getString("param1"), r.getString("param2")};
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
				callback.success(r[0], r[1], r[2]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(String server, String param1, String param2);
		public abstract void fail(int ecode, String emsg);
	}
}
