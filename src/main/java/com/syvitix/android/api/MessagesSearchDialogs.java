/*
 * Searches the current user's dialogs by name and returns one list that mixes users and chats as
 * UserProfile entries. parse walks the response array in order: objects with a chat_id become
 * synthetic profiles, and the rest go to FriendsGet.profile. invokeCallback hands the list to
 * success, or an ErrorResponse to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The users and chats of the current user's dialogs whose name or title matches q. A chat becomes
 * a profile with uid 2000000000+chat_id and its title as the name.
 */
public class MessagesSearchDialogs extends APIRequest {

	Callback callback;

	public MessagesSearchDialogs(String q){
		super("messages.searchDialogs");
		// The request asks for the same profile fields as the friends lists, so FriendsGet.profile
		// can read the user entries.
		param("q", q).param("fields", FriendsGet.FIELDS+FriendsGet.photoField());
	}

	public Object parse(JSONObject o){
		try{
			JSONArray a=o.getJSONArray("response");
			ArrayList<UserProfile> r=new ArrayList<UserProfile>();
			for(int i=0;i<a.length();i++){
				JSONObject jp=a.getJSONObject(i);
				if(jp.has("chat_id")){
					UserProfile p=new UserProfile();
					// Chat 15 becomes uid 2000000015; a chat_id above 147483647 would overflow int
					// here.
					p.uid=2000000000+jp.getInt("chat_id");
					// firstName and fullName both get the title and lastName is empty, so code
					// that shows a name sees only the title.
					p.firstName=p.fullName=jp.getString("title");
					p.lastName="";
					r.add(p);
				}else
					r.add(FriendsGet.profile(jp));
			}
			return r;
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
				callback.success((ArrayList<UserProfile>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(ArrayList<UserProfile> results);
		public abstract void fail(int ecode, String emsg);
	}
}
