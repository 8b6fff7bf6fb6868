package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.AudioFile;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;

import org.json.JSONObject;

/**
 * A page of a wall (wall.get, extended: {count, items, profiles, groups}, the items as on the news
 * feed), all posts or the owner's only. withStatus (a refresh of a user's wall) also fetches the
 * owner's status in one execute: the callback's status is then its text, or an AudioFile while a
 * track is broadcast. Errors 18 (page deleted) and 15 (access denied) reach fail.
 */
public class WallGet extends APIRequest {

	Callback callback;
	/** A group wall's name and photo, for the posts the group made itself. */
	public String gtitle, gphoto;
	boolean withStatus;

	public WallGet(int wallID, int offset, int count, boolean ownerOnly, boolean withStatus){
		super(withStatus && wallID>0 ? "execute" : "wall.get");
		this.withStatus=withStatus && wallID>0;
		String filter=ownerOnly ? "owner" : "all";
		if(this.withStatus)
			param("code", "return {w:API.wall.get({owner_id:"+wallID+",offset:"+offset+",count:"+count+",filter:\""+filter+"\",extended:1}),s:API.status.get({uid:"+wallID+"})};");
		else
			param("owner_id", wallID).param("offset", offset).param("count", count).param("filter", filter).param("extended", 1);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			Object status=null;
			if(withStatus){
				JSONObject s=r.getJSONObject("s");
				status=s.optString("text");
				JSONObject a=s.optJSONObject("audio");
				if(a!=null)
					status=new AudioFile(a.getInt("aid"), a.getInt("owner_id"), a.getString("artist"), a.getString("title"), a.getInt("duration"), a.optString("url", null));
				r=r.getJSONObject("w");
			}
			NewsEntry[] news=NewsfeedGet.parseItems(r);
			for(NewsEntry e:news)
				if(e.userID<0 && gtitle!=null){
					e.userName=gtitle;
					e.userPhotoURL=gphoto;
				}
			return new Object[]{news, r.getInt("count"), status};
		}catch(Exception x){
			Log.w("vk", x);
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
				callback.success((NewsEntry[])r[0], (Integer)r[1], r[2]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(NewsEntry[] news, int newc, Object status);
		public abstract void fail(int ecode, String emsg);
	}
}
