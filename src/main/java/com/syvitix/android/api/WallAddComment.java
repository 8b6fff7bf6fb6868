package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Comments on a post (type 0), a photo (1) or a video (2), as a reply to comment replyTo when it
 * is not 0 (wall.addComment, photos.createComment, video.createComment); the answer is the new
 * comment's id.
 */
public class WallAddComment extends APIRequest {

	Callback callback;

	public WallAddComment(int ownerID, int itemID, String text, int replyTo, int type){
		super(WallGetComments.KINDS[type][0]+(type==0 ? ".addComment" : ".createComment"));
		param("owner_id", ownerID).param(WallGetComments.KINDS[type][1], itemID).param(type==0 ? "text" : "message", text);
		if(replyTo!=0)
			param("reply_to_cid", replyTo);
	}

	public Object parse(JSONObject o){
		try{
			return o.getInt("response");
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
				callback.success((Integer)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int cid);
		public abstract void fail(int ecode, String emsg);
	}
}
