/*
 * Loads a page of the users who liked an item, with their profiles, in one execute request.
 * GroupsGetMembers.withProfiles wraps likes.getList into the script, and
 * GroupsGetMembers.countAndProfiles reads the answer. success then receives the total and the
 * profiles.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONObject;

/**
 * A page of the users who like a post (type 0), photo (1) or video (2); parse yields Object[]{total,
 * profiles}.
 */
public class LikesGetList extends APIRequest {

	Callback callback;

	public LikesGetList(int type, int ownerID, int itemID, int offset, int count){
		super("execute");
		// type is used as a row index into WallGetComments.KINDS, and element 2 of that row is
		// sent as the likes type string, so type must be a valid row of that table.
		param("code", GroupsGetMembers.withProfiles("API.likes.getList({type:\""+WallGetComments.KINDS[type][2]+"\",owner_id:"+ownerID+",item_id:"+itemID+",offset:"+offset+",count:"+count+"})"));
	}

	public Object parse(JSONObject o){
		try{
			// The result is {count, profiles} with the count first, matching the casts in
			// invokeCallback.
			return GroupsGetMembers.countAndProfiles(o);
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
