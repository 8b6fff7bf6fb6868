package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Joins a group, accepts an invitation to it, or, for a closed group, asks to join.
 */
public class GroupsJoin extends APIRequest {

	Callback callback;

	public GroupsJoin(int gid){
		super("groups.join");
		param("gid", gid);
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
