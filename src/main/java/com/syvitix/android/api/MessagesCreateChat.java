/*
 * Creates a chat with messages.createChat from a list of users and an optional title, and returns
 * the new chat id. parse reads the bare integer response, which invokeCallback passes to success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Starts a chat of the current user and these users; parse yields its chat_id. Without a title
 * the server names it.
 */
public class MessagesCreateChat extends APIRequest {

	Callback callback;

	public MessagesCreateChat(ArrayList<UserProfile> users, String title){
		super("messages.createChat");
		String uids="";
		for(UserProfile p:users)
			uids+=","+p.uid;
		// The loop builds ",uid1,uid2" and substring(1) drops the leading comma, so uids 5 and 9
		// are sent as "5,9". An empty list leaves "", and substring(1) then throws, so users must
		// hold at least one profile.
		param("uids", uids.substring(1));
		// A null title leaves the title parameter out of the request entirely.
		if(title!=null)
			param("title", title);
	}

	public Object parse(JSONObject o){
		try{
			return o.getInt("response");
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
				callback.success((Integer)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int chatID);
		public abstract void fail(int ecode, String emsg);
	}
}
