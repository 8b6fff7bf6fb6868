package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONObject;

/**
 * A page of a group's members; parse yields Object[]{total, profiles}.
 */
public class GroupsGetMembers extends APIRequest {

	Callback callback;

	public GroupsGetMembers(int gid, int offset, int count){
		super("execute");
		param("code", withProfiles("API.groups.getMembers({gid:"+gid+",offset:"+offset+",count:"+count+"})"));
	}

	/**
	 * Code of an execute call: the call gives {count, users: [uids]}, and getProfiles in the same
	 * request gives the profiles of those users, in their order: {count, p: [profiles]}.
	 */
	static String withProfiles(String call){
		return "var m="+call+";return {count:m.count,p:API.getProfiles({uids:m.users,fields:\""+FriendsGet.FIELDS+FriendsGet.photoField()+"\"})};";
	}

	/** Object[]{count, profiles} of a withProfiles answer. */
	static Object[] countAndProfiles(JSONObject o) throws Exception{
		JSONObject r=o.getJSONObject("response");
		return new Object[]{r.getInt("count"), FriendsGet.profiles(r.getJSONArray("p"), 0)};
	}

	public Object parse(JSONObject o){
		try{
			return countAndProfiles(o);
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
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<UserProfile>)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int total, Vector<UserProfile> users);
		public abstract void fail(int ecode, String emsg);
	}
}
