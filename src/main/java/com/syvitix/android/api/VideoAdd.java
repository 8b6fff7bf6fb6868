/*
 * Sends video.add for an owner and video id; with no parse override, invokeCallback reports
 * success without data unless the result is an ErrorResponse, which goes to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Adds someone's video to the user's own videos (video.add).
 */
public class VideoAdd extends APIRequest {

	Callback callback;

	public VideoAdd(int oid, int vid){
		super("video.add");
		// The video id goes as vid and its owner as oid, the reverse of the constructor's argument
		// order.
		param("vid", vid).param("oid", oid);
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
