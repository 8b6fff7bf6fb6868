package com.syvitix.android;

import com.syvitix.android.api.VideoFile;

import org.json.JSONObject;

/**
 * What the player shows besides the video: its likes (and whether the user likes it), its number
 * of comments, and its owner's name and photo, in one execute (video.get with users.get, or
 * groups.getById for a group's video).
 */
public class VideoGetInfo2 extends APIRequest {

	Callback callback;

	public VideoGetInfo2(VideoFile file){
		super("execute");
		String owner;
		if(file.oid>0)
			owner="var u=API.users.get({uids:"+file.oid+",fields:\"photo_rec,photo_medium_rec\"})[0]; var on=u.first_name+\" \"+u.last_name; var op=u."+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+";";
		else
			owner="var g=API.groups.getById({gid:"+(-file.oid)+"})[0]; var on=g.name; var op=g."+(Global.displayDensity>1 ? "photo_medium" : "photo")+";";
		param("code", "var v=API.video.get({videos:\""+file.oid+"_"+file.vid+(file.accessKey!=null ? "_"+file.accessKey : "")+"\"})[1];"+owner
			+"return {l:v.likes, c:v.comments.count, on:on, op:op};");
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			JSONObject l=r.getJSONObject("l");
			return new Object[]{l.getInt("count"), l.optInt("user_likes")==1, r.getInt("c"), r.getString("on"), r.getString("op")};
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
				callback.success((Integer)r[0], (Boolean)r[1], (Integer)r[2], (String)r[3], (String)r[4]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int numLikes, boolean isLiked, int numComments, String ownerName, String ownerPhoto);
		public abstract void fail(int i, String s);
	}
}
