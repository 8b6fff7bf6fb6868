package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Tells the other side of the call whether this side's camera is on (video=1) or off (video=0);
 * the other side's ping gets it as a "camera" event.
 */
public class VoipSetDevices extends APIRequest {

	Callback callback;

	public VoipSetDevices(int callID, int fromID, boolean camera){
		super("voip.setDevices");
		param("call_id", callID).param("from_id", fromID).param("video", camera ? 1 : 0);
	}

	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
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
	}
}
