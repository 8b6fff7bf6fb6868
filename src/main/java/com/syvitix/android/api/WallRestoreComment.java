/*
 * Asks the API to restore a deleted comment, taking the method's prefix by type from
 * WallGetComments.KINDS, and reports the outcome to the optional callback set through setCallback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Restores a deleted comment on a post (type 0), a photo (1) or a video (2)
 * (wall.restoreComment, photos.restoreComment, video.restoreComment).
 */
public class WallRestoreComment extends APIRequest {

	Callback callback;

	public WallRestoreComment(int ownerID, int itemID, int cid, int type){
		super(WallGetComments.KINDS[type][0]+".restoreComment");
		param("owner_id", ownerID).param("cid", cid);
	}

	/**
	 * Any result that is not an ErrorResponse counts as success; with no callback set, the result
	 * is dropped.
	 */
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success();
		public abstract void fail(int ecode, String emsg);
	}
}
