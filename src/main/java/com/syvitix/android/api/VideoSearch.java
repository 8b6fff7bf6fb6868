/*
 * video.search answers with a plain array, so parse hands all of it to VideoGet.parseVideos.
 * invokeCallback gives the Vector to success with no total, or the error to fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Videos whose title or description holds the query, a page of them (video.search, a plain
 * array).
 */
public class VideoSearch extends APIRequest {

	Callback callback;

	public VideoSearch(String q, int offset, int count){
		super("video.search");
		param("q", q).param("offset", offset).param("count", count);
	}

	public Object parse(JSONObject o){
		try{
			// The start index is 0, unlike VideoGet, because this response has no leading count.
			// Any entry lacking vid, owner_id or title throws, so the whole page becomes null.
			return VideoGet.parseVideos(o.getJSONArray("response"), 0);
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
				callback.success((Vector<VideoFile>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(Vector<VideoFile> v);
		public abstract void fail(int ecode, String emsg);
	}
}
