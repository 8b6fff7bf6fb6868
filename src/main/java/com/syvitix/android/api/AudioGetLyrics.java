/*
 * Sends audio.getLyrics for one lyrics id, and parse extracts response.text. invokeCallback hands
 * either that string, or an ErrorResponse's code and message, to the Callback set with
 * setCallback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Fetches the text of a track's lyrics (AudioFile.lyricsID).
 */
public class AudioGetLyrics extends APIRequest {

	Callback callback;

	public AudioGetLyrics(int lyricsID){
		super("audio.getLyrics");
		param("lyrics_id", lyricsID);
	}

	/**
	 * A missing key or wrong type is logged and gives null; a null that reaches invokeCallback
	 * goes to success as a null string.
	 */
	public Object parse(JSONObject o){
		try{
			return o.getJSONObject("response").getString("text");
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
				callback.success((String)result);
			}
		}
	}

	/**
	 * Returns the request itself so the callback can be set in a chain before exec.
	 */
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(String text);
		public abstract void fail(int ecode, String emsg);
	}
}
