/*
 * Loads one page of the photos a user is tagged on, together with the total count. The response
 * array carries the total at index 0 and the photos after it, which PhotosGet.parsePhotos reads
 * from index 1. invokeCallback hands {total, photos} to success or an ErrorResponse to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photos a user is tagged on, newest first, a page of them
 * (photos.getUserPhotos: [total, photo...]).
 */
public class PhotosGetUserPhotos extends APIRequest {

	Callback callback;

	public PhotosGetUserPhotos(int uid, int offset, int count){
		super("photos.getUserPhotos");
		// Only a uid is sent; there is no gid branch as in PhotosGetAlbums, so uid must be a user.
		param("uid", uid).param("offset", offset).param("count", count);
	}

	public Object parse(JSONObject o){
		try{
			JSONArray a=o.getJSONArray("response");
			// For [12, p1] this yields total 12 and a page of one photo; a response without index
			// 0 throws, and parse returns null.
			return new Object[]{a.getInt(0), PhotosGet.parsePhotos(a, 1)};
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
				callback.success((Integer)r[0], (Vector<Photo>)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int total, Vector<Photo> photos);
		public abstract void fail(int ecode, String emsg);
	}
}
