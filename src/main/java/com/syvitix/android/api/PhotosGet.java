package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photos of an album, oldest first (photos.get, a plain array); aid -6 is the owner's profile
 * photos. A negative uid is a group.
 */
public class PhotosGet extends APIRequest {

	Callback callback;

	public PhotosGet(int uid, int aid){
		super("photos.get");
		if(uid>0)
			param("uid", uid);
		else
			param("gid", -uid);
		param("aid", aid);
	}

	public Object parse(JSONObject o){
		try{
			return parsePhotos(o.getJSONArray("response"), 0);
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
				callback.success((Vector<Photo>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(Vector<Photo> photos);
		public abstract void fail(int ecode, String emsg);
	}

	/** The photos of an array from index start. */
	static Vector<Photo> parsePhotos(JSONArray a, int start) throws Exception{
		Vector<Photo> photos=new Vector<Photo>();
		for(int i=start;i<a.length();i++)
			photos.add(parsePhoto(a.getJSONObject(i)));
		return photos;
	}

	/**
	 * {pid, owner_id, aid, src, src_big, text, created, lat, long (when it has a place), likes
	 * {count, user_likes}, comments {count}}
	 */
	public static Photo parsePhoto(JSONObject jp) throws Exception{
		Photo p=new Photo();
		p.id=jp.getInt("pid");
		p.ownerID=jp.getInt("owner_id");
		p.albumID=jp.optInt("aid");
		p.thumbURL=jp.getString("src");
		p.fullURL=jp.getString("src_big");
		p.descr=jp.optString("text");
		p.date=jp.optInt("created");
		if(jp.has("lat") && jp.has("long")){
			p.lat=jp.getDouble("lat");
			p.lon=jp.getDouble("long");
		}
		JSONObject likes=jp.optJSONObject("likes");
		if(likes!=null){
			p.nLikes=likes.optInt("count");
			p.isLiked=likes.optInt("user_likes")==1;
		}
		JSONObject comments=jp.optJSONObject("comments");
		if(comments!=null)
			p.nComments=comments.optInt("count");
		return p;
	}
}
