/*
 * Requests a chat's member list with names, online state and a photo field chosen by screen
 * density, and turns the response into a four-element array that invokeCallback unpacks for the
 * registered Callback. Errors go straight to the callback through the handler's fail path, while a
 * successful response passes through parse. The photo field requested in the constructor must stay
 * the same as the one read in parse, since both are picked from Global.displayDensity.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetChatUsers extends APIRequest {

	Callback callback;
	
	public MessagesGetChatUsers(int chatID) {
		super("messages.getChat");
		param("chat_id", chatID).param("fields", "online,first_name,last_name,"+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
		handler(new APIHandler() {
			
			public void success(JSONObject o) {
				parse(o);
			}
			
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	/**
	 * Builds {member count, profiles, admin_id, title}. Any missing key or wrong type is caught
	 * and logged, and the method then returns null instead of a partial array.
	 */
	public Object parse(JSONObject o) {
		try {
			Vector<UserProfile> r=new Vector<UserProfile>();
			JSONArray a=o.getJSONObject("response").getJSONArray("users");
			if(a!=null)
				for(int i=0;i<a.length();i++){
					JSONObject jp=a.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=jp.getString("first_name");
					p.lastName=jp.getString("last_name");
					p.fullName=p.firstName+" "+p.lastName;
					p.photo=jp.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					p.uid=jp.getInt("uid");
                    p.online = Global.getUserOnlineStatus(jp);
					// f is true only when this member was invited by the current user
					// (Global.uid).
					p.f=jp.getInt("invited_by")==Global.uid;
					r.add(p);
				}
			Object[] rr = new Object[]{r.size(), r, o.getJSONObject("response").getInt("admin_id"), o.getJSONObject("response").getString("title")};
			return rr;
		} catch (Exception e) {
			Log.w("vk", e);
		}
		return null;
	}

	/**
	 * Reads the result by position, so the element order here must stay in step with the array
	 * built in parse.
	 */
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<UserProfile>)r[1], (Integer)r[2], (String) r[3]);
			}
		}
	}
	
	/**
	 * Returns this so the call can be chained after construction.
	 */
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int total, Vector<UserProfile> users, int adminID, String title);
		public abstract void fail(int ecode, String emsg);
	}
}
