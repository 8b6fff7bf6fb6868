package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The videos of a user or group (negative uid), all or one album's (albumID 0: all), a page of
 * them (video.get: [total, video...]).
 */
public class VideoGet extends APIRequest {

	Callback callback;

	public VideoGet(int uid, int offset, int count, int albumID){
		super("video.get");
		if(uid>0)
			param("uid", uid);
		else
			param("gid", -uid);
		param("offset", offset).param("count", count);
		if(albumID!=0)
			param("aid", albumID);
	}

	public Object parse(JSONObject o){
		try{
			JSONArray a=o.getJSONArray("response");
			return new Object[]{a.getInt(0), parseVideos(a, 1)};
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

	/** The videos of an array from index start. */
	static Vector<VideoFile> parseVideos(JSONArray a, int start) throws Exception{
		Vector<VideoFile> v=new Vector<VideoFile>();
		for(int i=start;i<a.length();i++)
			v.add(parseVideo(a.getJSONObject(i)));
		return v;
	}

	/**
	 * {vid, owner_id, title, description, duration, date, views, image, access_key, files
	 * {mp4_240, mp4_360, mp4_480, mp4_720, or external: a page that plays it}}
	 */
	static VideoFile parseVideo(JSONObject jv) throws Exception{
		VideoFile f=new VideoFile();
		f.vid=jv.getInt("vid");
		f.oid=jv.getInt("owner_id");
		f.title=jv.getString("title");
		f.descr=jv.optString("description");
		f.duration=jv.optInt("duration");
		f.date=jv.optInt("date");
		f.views=jv.optInt("views");
		f.urlThumb=jv.optString("image", null);
		f.accessKey=jv.optString("access_key", null);
		JSONObject files=jv.optJSONObject("files");
		if(files!=null){
			f.url240=files.optString("mp4_240", null);
			f.url360=files.optString("mp4_360", null);
			f.url480=files.optString("mp4_480", null);
			f.url720=files.optString("mp4_720", null);
			f.urlExternal=files.optString("external", null);
		}
		return f;
	}
}
