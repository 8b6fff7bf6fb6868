package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every photo of a feed entry of new photos (type 6) or photo tags (type 7), of which the feed
 * shows the first few: the same newsfeed.get item asked again, for that source at that time, with
 * up to 100 photos.
 */
public class GetFullPhotoList extends APIRequest {

	Callback callback;

	public GetFullPhotoList(NewsEntry e){
		super("newsfeed.get");
		param("filters", e.type==6 ? "photo" : "photo_tag").param("source_ids", e.ownerID).param("start_time", e.time_l).param("end_time", e.time_l).param("max_photos", 100);
	}

	public Object parse(JSONObject o){
		try{
			JSONArray items=o.getJSONObject("response").getJSONArray("items");
			if(items.length()==0)
				return new Photo[0];
			JSONObject it=items.getJSONObject(0);
			JSONArray a=it.getJSONArray(it.has("photos") ? "photos" : "photo_tags");
			return PhotosGet.parsePhotos(a, 1).toArray(new Photo[0]);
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
				callback.success((Photo[])result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(Photo[] photos);
		public abstract void fail(int ecode, String emsg);
	}
}
