/*
 * Sends notifications.markAsViewed with no parameters and ignores the answer. invokeCallback calls
 * fail for an ErrorResponse and a no-argument success for anything else.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Marks the notifications (replies) as seen (notifications.markAsViewed).
 */
public class NotificationsMarkAsViewed extends APIRequest {

	Callback callback;

	public NotificationsMarkAsViewed(){
		super("notifications.markAsViewed");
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
