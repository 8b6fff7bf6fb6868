/*
 * Removes one user from a chat with messages.removeChatUser. The answer carries nothing that is
 * used, so invokeCallback only picks fail for an ErrorResponse or a no-argument success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Removes a user from a chat.
 */
public class MessagesRemoveChatUser extends APIRequest {

	Callback callback;

	public MessagesRemoveChatUser(int chatID, int uid){
		super("messages.removeChatUser");
		param("chat_id", chatID).param("uid", uid);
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
