/*
 * Deletes an item of a given type, taking the method and parameter names from
 * WallGetComments.KINDS. invokeCallback reports success without data, or forwards an error to
 * fail.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

/**
 * Deletes a post (type 0), a photo (1) or a video (2): wall.delete, photos.delete,
 * video.delete.
 */
public class WallDelete extends APIRequest {

	Callback callback;

	public WallDelete(int ownerID, int itemID, int type){
		super(WallGetComments.KINDS[type][0]+".delete");
		// KINDS columns 3 and 1 give the owner and item params: type 1 sends photos.delete with
		// oid and pid, and type 0 sends wall.delete with owner_id and post_id. A type outside 0 to
		// 2 throws ArrayIndexOutOfBoundsException here.
		param(WallGetComments.KINDS[type][3], ownerID).param(WallGetComments.KINDS[type][1], itemID);
	}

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
