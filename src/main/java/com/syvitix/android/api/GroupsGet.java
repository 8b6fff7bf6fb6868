package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The groups, events and pages of a user; error 260 when the user keeps the list private.
 */
public class GroupsGet extends APIRequest {

	/** Group.type of each API type. */
	static final String[] TYPES={"group", "event", "page"};

	Callback callback;

	public GroupsGet(int uid){
		super("groups.get");
		param("uid", uid).param("extended", 1).param("fields", "start_date");
	}

	/** A group of an answer: gid, name, the photo for this screen's density, type, is_closed, is_admin, start_date. */
	static Group group(JSONObject jg) throws JSONException{
		Group g=new Group();
		g.id=jg.getInt("gid");
		g.name=jg.getString("name");
		g.photo=jg.optString(Global.displayDensity>1 ? "photo_medium" : "photo");
		g.type=Math.max(0, Arrays.asList(TYPES).indexOf(jg.optString("type")));
		g.isClosed=jg.optInt("is_closed")>0;
		g.isAdmin=jg.optInt("is_admin")==1;
		g.startTime=jg.optInt("start_date");
		return g;
	}

	/** The groups of an answer's array: element 0 is the count; the groups start at index 1. */
	static Vector<Group> groups(JSONArray a) throws JSONException{
		Vector<Group> r=new Vector<Group>();
		for(int i=1;i<a.length();i++)
			r.add(group(a.getJSONObject(i)));
		return r;
	}

	public Object parse(JSONObject o){
		try{
			return groups(o.getJSONArray("response"));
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
				callback.success((Vector<Group>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(Vector<Group> groups);
		public abstract void fail(int ecode, String emsg);
	}
}
