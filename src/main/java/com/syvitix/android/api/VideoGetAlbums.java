/*
 * Asks video.getAlbums for up to 100 albums of a user, or of a group when uid is not positive.
 * parse turns every entry after the count into a VideoAlbum with id and title. invokeCallback
 * passes the Vector to success, or an error to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The video albums of a user or group (negative uid): video.getAlbums, [total, {album_id, title}...].
 */
public class VideoGetAlbums extends APIRequest {

	Callback callback;

	public VideoGetAlbums(int uid){
		super("video.getAlbums");
		// A positive uid is sent as uid; otherwise its negation goes as gid, so -42 asks for group
		// 42 and 0 is sent as gid 0.
		if(uid>0)
			param("uid", uid);
		else
			param("gid", -uid);
		param("count", 100);
	}

	public Object parse(JSONObject o){
		try{
			Vector<VideoAlbum> albums=new Vector<VideoAlbum>();
			JSONArray a=o.getJSONArray("response");
			// Starting at 1 skips the total in slot 0, which parse drops; callers only see
			// albums.size().
			for(int i=1;i<a.length();i++){
				VideoAlbum album=new VideoAlbum();
				album.id=a.getJSONObject(i).getInt("album_id");
				album.title=a.getJSONObject(i).getString("title");
				albums.add(album);
			}
			return albums;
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
				callback.success((Vector<VideoAlbum>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(Vector<VideoAlbum> albums);
		public abstract void fail(int ecode, String emsg);
	}
}
