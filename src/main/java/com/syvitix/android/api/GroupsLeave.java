package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Leaves a group; also declines an invitation to it, or withdraws a request to join.
 */
public class GroupsLeave extends APIRequest {

	Callback callback;

	public GroupsLeave(int gid){
		super("groups.leave");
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
