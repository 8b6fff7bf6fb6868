/*
 * Searches groups by name one page at a time and delivers the matching groups together with the
 * server's total. The response array holds the total at index 0 and the groups after it. parse
 * reads both, and invokeCallback unpacks the pair for success or forwards an ErrorResponse to
 * fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the groups whose name matches q; parse yields Object[]{groups, total}.
 */
public class GroupsSearch extends APIRequest {

	Callback callback;

	public GroupsSearch(String q, int offset, int count){
		super("groups.search");
		param("q", q).param("offset", offset).param("count", count);
	}

	public Object parse(JSONObject o){
		try{
			// Element 0 is the total; the groups start at index 1.
			JSONArray a=o.getJSONArray("response");
			// The pair is {groups, total}, the reverse of the count-first pairs in LikesGetList
			// and PhotosGetAll, and invokeCallback casts r[0] and r[1] in that order.
			return new Object[]{GroupsGet.groups(a), a.getInt(0)};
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
				callback.success((Vector<Group>)r[0], (Integer)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(Vector<Group> groups, int total);
		public abstract void fail(int ecode, String emsg);
	}
}
