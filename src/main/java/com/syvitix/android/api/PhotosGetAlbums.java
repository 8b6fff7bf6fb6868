/*
 * Lists a user's or a group's photo albums as PhotoAlbum id and title pairs. The sign of the id
 * chooses the uid or gid parameter. parse reads the response array, and invokeCallback passes the
 * result to success as a Vector.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photo albums of a user or group (negative uid): photos.getAlbums, an array of {aid, title,
 * ...}, or no array when there are none.
 */
public class PhotosGetAlbums extends APIRequest {

	Callback callback;

	public PhotosGetAlbums(int uid){
		super("photos.getAlbums");
		// Zero and negative ids are negated and sent as gid, so -7 sends gid=7.
		if(uid>0)
			param("uid", uid);
		else
			param("gid", -uid);
	}

	public Object parse(JSONObject o){
		try{
			Vector<PhotoAlbum> albums=new Vector<PhotoAlbum>();
			// optJSONArray gives null when the response is absent or not an array, and the loop
			// guard then yields an empty Vector instead of failing.
			JSONArray a=o.optJSONArray("response");
			for(int i=0;a!=null && i<a.length();i++){
				PhotoAlbum album=new PhotoAlbum();
				album.id=a.getJSONObject(i).getInt("aid");
				album.title=a.getJSONObject(i).getString("title");
				albums.add(album);
			}
			return albums;
		}catch(Exception x){
			// A missing aid or title in any element discards the whole list, and parse returns
			// null.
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
				callback.success((Vector<PhotoAlbum>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(Vector<PhotoAlbum> result);
		public abstract void fail(int ecode, String emsg);
	}
}
