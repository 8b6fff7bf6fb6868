/*
 * Fetches the current user's group and event invitations in one execute request that also loads
 * the inviters' profiles, then pairs each invitation with its sender. The script answers {g, p}: g
 * is the groups.getInvites array and p is the getProfiles result for the invited_by ids found in
 * g. parse indexes p by uid first and then walks g. invokeCallback hands the resulting list to
 * success, or passes an ErrorResponse to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current user's invitations to groups and events, with the profile of who sent each; the
 * inviters come from getProfiles in the same execute call.
 */
public class GroupsGetInvites extends APIRequest {

	Callback callback;

	public GroupsGetInvites(){
		super("execute");
		// g@.invited_by gathers the invited_by value of each element of g into the uids list, so
		// the inviters' profiles come back in the same round trip.
		param("code", "var g=API.groups.getInvites();return {g:g,p:API.getProfiles({uids:g@.invited_by,fields:\""+FriendsGet.photoField()+"\"})};");
	}

	public Object parse(JSONObject o){
		try{
			// The map is keyed by uid so each invitation's invited_by can find its inviter
			// directly; a repeated uid keeps the later profile.
			HashMap<Integer, UserProfile> inviters=new HashMap<Integer, UserProfile>();
			JSONArray p=o.getJSONObject("response").getJSONArray("p");
			for(int i=0;i<p.length();i++){
				UserProfile up=FriendsGet.profile(p.getJSONObject(i));
				inviters.put(up.uid, up);
			}
			// Element 0 of g is the count; the groups start at index 1.
			JSONArray g=o.getJSONObject("response").getJSONArray("g");
			ArrayList<GroupInvitation> r=new ArrayList<GroupInvitation>();
			for(int i=1;i<g.length();i++){
				GroupInvitation inv=new GroupInvitation();
				inv.group=GroupsGet.group(g.getJSONObject(i));
				// An inviter missing from p leaves inviter null rather than failing the parse.
				inv.inviter=inviters.get(g.getJSONObject(i).getInt("invited_by"));
				r.add(inv);
			}
			return r;
		}catch(Exception e){
			// Any JSON error logs the exception and returns null, dropping any invitations already
			// built.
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
				callback.success((ArrayList<GroupInvitation>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(ArrayList<GroupInvitation> invs);
		public abstract void fail(int ecode, String emsg);
	}
}
