/*
 * Sends docs.get for an owner with offset and count. parse turns the answer array into the total
 * plus a Vector of Document, formatting each byte size with Global.langFileSize and the
 * application resources. invokeCallback unpacks that pair into the Callback, or passes an
 * ErrorResponse's code and message.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.VKApplication;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of a user's or group's documents; parse yields Object[]{total, documents}, each with its
 * size as shown.
 */
public class DocsGet extends APIRequest {

	Callback callback;

	public DocsGet(int ownerID, int offset, int count){
		super("docs.get");
		param("oid", ownerID).param("offset", offset).param("count", count);
	}

	public Object parse(JSONObject o){
		try{
			// Element 0 is the total; the documents start at index 1.
			JSONArray a=o.getJSONArray("response");
			Vector<Document> docs=new Vector<Document>();
			for(int i=1;i<a.length();i++){
				JSONObject jd=a.getJSONObject(i);
				Document d=new Document();
				d.title=jd.getString("title");
				d.ext=jd.getString("ext");
				d.url=jd.getString("url");
				// The size is formatted once here, so a Document carries only the display text and
				// the byte count is not kept.
				d.size_str=Global.langFileSize(jd.getInt("size"), VKApplication.context.getResources());
				docs.add(d);
			}
			// The order matters: invokeCallback reads r[0] as the Integer total and r[1] as the
			// Vector of documents.
			return new Object[]{a.getInt(0), docs};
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
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<Document>)r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(int total, Vector<Document> docs);
		public abstract void fail(int ecode, String emsg);
	}
}
