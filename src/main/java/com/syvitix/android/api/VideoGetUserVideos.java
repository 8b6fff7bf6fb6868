/*
 * Requests one page of the videos a user is tagged in. parse takes the total from slot 0 and hands
 * the rest to VideoGet.parseVideos, so each entry is built as in VideoGet. invokeCallback splits
 * the pair into success(total, videos), or reports fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The videos a user is tagged in, a page of them
 * (video.getUserVideos: [total, video...]).
 */
public class VideoGetUserVideos extends APIRequest {

	Callback callback;

	public VideoGetUserVideos(int uid, int offset, int count){
		super("video.getUserVideos");
		param("uid", uid).param("offset", offset).param("count", count);
	}

	public Object parse(JSONObject o){
		try{
			JSONArray a=o.getJSONArray("response");
			// For a response [12, v1, v2] this yields {12, [v1, v2]}; the first number is the
			// total, not the page size.
			return new Object[]{a.getInt(0), VideoGet.parseVideos(a, 1)};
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
				callback.success((Integer)r[0], (Vector<VideoFile>)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int count, Vector<VideoFile> v);
		public abstract void fail(int ecode, String emsg);
	}
}
