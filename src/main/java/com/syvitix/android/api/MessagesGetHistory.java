/*
 * Loads a page of conversation history with one user and converts each message into a Message with
 * its sender, direction, read state, attachments and per-type counts. parse returns {total,
 * messages}, with the messages in reverse of their order in the response. invokeCallback unpacks
 * that pair for the Callback, and errors reach the callback through the handler's fail path.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.AudioAttachment;
import com.syvitix.android.DocumentAttachment;
import com.syvitix.android.GeoAttachment;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.Message;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.PostAttachment;
import com.syvitix.android.VideoAttachment;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetHistory extends APIRequest {

	Callback callback;
	
	public MessagesGetHistory(int uid, int offset, int count){
		super("messages.getHistory");
		// photo_sizes is set to 1, and parse below reads PhotoAttachment.images by the size keys
		// m, q and r.
		param("uid", uid).param("offset", offset).param("count", count).param("photo_sizes", 1);
		param("fields", "first_name,last_name,photo_rec,photo_medium_rec");
		handler(new APIHandler(){

			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}

			@Override
			public void success(JSONObject o) {
				parse(o);
			}
		});
	}
	
	public Object parse(JSONObject o) {
		try {
			JSONArray a=o.optJSONArray("response");
			// When response is not an array and a callback is set, parse returns an empty page
			// with a total of 0.
			if(a==null && callback!=null){
				Object[] os=new Object[]{0,new Vector<Message>()};
				return os;			
			}
			Vector<Message> msgs=new Vector<Message>();
			// Index 0 of the array holds the total, and messages start at index 1.
			for(int i=1;i<a.length();i++){
				JSONObject jm=a.getJSONObject(i);
				Message msg=new Message();
				msg.id=jm.getInt("mid");
				// A message counts as outgoing when its from_id equals the current user's uid.
				msg.out=jm.getInt("from_id")==Global.uid;
				msg.sender=jm.getInt("from_id");  
				msg.time=Global.timeDiff+jm.getInt("date");
				msg.setText(jm.getString("body"));
				msg.readState=jm.getInt("read_state")==1;
				ArrayList<Attachment> atts=new ArrayList<Attachment>();
				if(jm.has("attachments")){
					JSONArray ja=jm.getJSONArray("attachments");
					for(int j=0;j<ja.length();j++){
						atts.add(Attachment.parse(ja.getJSONObject(j), -1));
					}
					
					for(Attachment att:atts){
						if(att instanceof PhotoAttachment){
							msg.attachCount[0]++;
							PhotoAttachment pa=(PhotoAttachment)att;
							// The photo URL size follows screen density. Density up to 1 uses m,
							// density up to 1.5 prefers q, and anything higher prefers r, falling
							// back to m when the preferred key is missing. At density 2.0, an
							// image with both m and r gives the r URL.
							if(Global.displayDensity<=1)
								msg.photoURLs.add(pa.images.get("m").url);
							else if(Global.displayDensity<=1.5)
								msg.photoURLs.add(pa.images.containsKey("q") ? pa.images.get("q").url : pa.images.get("m").url);
							else
								msg.photoURLs.add(pa.images.containsKey("r") ? pa.images.get("r").url : pa.images.get("m").url);
						}
						if(att instanceof VideoAttachment){
							msg.attachCount[2]++;
							VideoAttachment va=(VideoAttachment)att;
							msg.videoThumbs.add(va.image);
						}
						if(att instanceof DocumentAttachment){
							msg.attachCount[3]++;
							DocumentAttachment da=(DocumentAttachment)att;
							msg.docNames.add(da.title);
							msg.docThumbs.add(da.thumb);
						}
						if(att instanceof AudioAttachment){
							msg.attachCount[1]++;
						}
						if(att instanceof PostAttachment){
							msg.attachCount[6]++;
						}
					}
				}
				if(jm.has("geo")){
					msg.attachCount[5]++;
					// coordinates is split on a space into latitude and then longitude, so "55.75
					// 37.61" gives lat 55.75 and lon 37.61. The geo attachment is placed after all
					// the others.
					String[] point=jm.getJSONObject("geo").getString("coordinates").split(" ");
					GeoAttachment ga=new GeoAttachment();
					ga.lat=Double.parseDouble(point[0]);
					ga.lon=Double.parseDouble(point[1]);
					atts.add(ga);
				}
				msg.attachments=atts.toArray(new Attachment[0]);
				if(jm.has("fwd_messages")){
					// Index 4 holds the number of top-level forwarded messages only; nested
					// forwards are not counted.
					msg.attachCount[4]=jm.getJSONArray("fwd_messages").length();
				}
				// Inserting at position 0 reverses the order, so the last message in the response
				// ends up first.
				msgs.add(0, msg);
			}
			Object[] os=new Object[]{a.getInt(0),msgs};
			return os;
		} catch (Exception e) {
			Log.w("vk", e);
		}
		return null;
	}

	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<Message>)r[1]);
			}
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		public abstract void success(int total, Vector<Message> result);
		public abstract void fail(int ecode, String emsg);
	}
}
