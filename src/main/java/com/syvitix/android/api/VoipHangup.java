package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Ends a call; the other side's ping gets a "hangup" event. The reason tells whether the call
 * had been answered.
 */
public class VoipHangup extends APIRequest {

	public static final int REASON_USER_NOT_REPLIED=0;
	public static final int REASON_USER_REPLIED=1;

	Callback callback;

	public VoipHangup(int callID, int fromID, int reason){
		super("voip.hangup");
		param("call_id", callID).param("from_id", fromID).param("reason", reason);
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
