/*
 * Hides a user's or a group's posts from the news feed, with the sign of a single id choosing
 * which kind it is.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Hides a user's (sid>0) or a group's (sid<0) posts from the news feed (newsfeed.addBan).
 */
public class NewsfeedAddBan extends APIRequest {

	Callback callback;

	public NewsfeedAddBan(int sid){
		super("newsfeed.addBan");
		// A positive sid is sent as uids. Zero or a negative sid is negated and sent as gids, so
		// -42 sends gids=42 and 0 sends gids=0.
		if(sid>0)
			param("uids", sid);
		else
			param("gids", -sid);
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
