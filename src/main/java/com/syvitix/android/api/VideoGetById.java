/*
 * Fetches one video through video.get, named as owner_video with an optional access key. parse
 * reads the entry at index 1 with VideoGet.parseVideo, and invokeCallback passes the VideoFile to
 * success or the error to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * One video with its files, by owner, id and (for a private one) access key: video.get {videos:
 * "oid_vid[_key]"}, [count, video].
 */
public class VideoGetById extends APIRequest {

	Callback callback;

	public VideoGetById(int oid, int vid, String accessKey){
		super("video.get");
		// With oid 5, vid 77 and key "ab" this sends videos=5_77_ab; a null key drops the last
		// part, giving 5_77.
		param("videos", oid+"_"+vid+(accessKey!=null ? "_"+accessKey : ""));
	}

	public Object parse(JSONObject o){
		try{
			// Index 0 holds the count, so the requested video is element 1. A reply without it
			// throws here, which is logged and gives null.
			return VideoGet.parseVideo(o.getJSONArray("response").getJSONObject(1));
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
				callback.success((VideoFile)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(VideoFile video);
		public abstract void fail(int ecode, String emsg);
	}
}
