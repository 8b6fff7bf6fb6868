package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Likes (add) or unlikes a post (type 0), a photo (1) or a video (2): likes.add / likes.delete,
 * {likes, reposts, post_id}. repost also shares it on the user's wall, post_id is then the new
 * post's id.
 */
public class WallLike extends APIRequest {

	Callback callback;

	public WallLike(boolean add, int ownerID, int itemID, boolean repost, int type){
		super(add ? "likes.add" : "likes.delete");
		param("type", WallGetComments.KINDS[type][2]).param("owner_id", ownerID).param("item_id", itemID);
		if(repost)
			param("repost", 1);
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			return new int[]{r.getInt("likes"), r.optInt("reposts"), r.optInt("post_id")};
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
				int[] r=(int[])result;
				callback.success(r[0], r[1], r[2]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int likes, int retweets, int postID);
		public abstract void fail(int ecode, String emsg);
	}
}
