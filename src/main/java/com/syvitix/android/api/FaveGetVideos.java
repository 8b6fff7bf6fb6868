/*
 * Sends fave.getVideos with offset and count. parse takes the total from element 0 and the videos
 * from index 1 on via VideoGet.parseVideos. invokeCallback gives the Callback that count and the
 * Vector of VideoFile, or an error's code and message.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The videos the user likes, a page of them
 * (fave.getVideos: [total, video...]).
 */
public class FaveGetVideos extends APIRequest {

	Callback callback;

	public FaveGetVideos(int offset, int count){
		super("fave.getVideos");
		param("offset", offset).param("count", count);
	}

	public Object parse(JSONObject o){
		try{
			JSONArray a=o.getJSONArray("response");
			// Starting at 1 skips the total; for example [3, v1, v2, v3] yields count 3 and three
			// videos.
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
				// The casts mirror parse's order: r[0] is the Integer count and r[1] is the
				// videos.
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
