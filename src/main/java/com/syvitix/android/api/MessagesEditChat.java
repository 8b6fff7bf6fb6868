/*
 * Sets a chat's title with messages.editChat, sending chat_id and title. The answer carries
 * nothing that is used, so invokeCallback calls fail for an ErrorResponse and a no-argument
 * success otherwise.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Renames a chat.
 */
public class MessagesEditChat extends APIRequest {

	Callback callback;

	public MessagesEditChat(int chatID, String title){
		super("messages.editChat");
		param("chat_id", chatID).param("title", title);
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
