/*
 * Loads one message by id and turns it into a Message with its text, time, attachments, per-type
 * attachment counts and a tree of forwarded messages. When forwarded messages exist, parse first
 * walks them recursively to collect the distinct sender uids. It then runs a users.get lookup
 * whose handler fills the name and photo maps, and only after that does fillFwdMessages build the
 * tree from those maps. Any error during parsing makes the whole result null. invokeCallback
 * passes either the Message or an ErrorResponse to the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Attachment;
import com.syvitix.android.Global;
import com.syvitix.android.Message;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetFull extends APIRequest {

	Callback callback;
	
	public MessagesGetFull(int mid) {
		super("messages.getById");
		param("mid", mid);
		param("fields", "first_name,last_name,photo_rec,photo_medium_rec");
		handler(new APIHandler() {
			
			public void success(JSONObject o) {
				parse(o);
			}
			
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
			
		});
	}
	
	public Object parse(JSONObject o){
		Message message = null;
		try{
			// Skips index 0 of response and reads the message object from index 1.
			JSONObject jmsg=o.getJSONArray("response").getJSONObject(1);
			message=new Message();
			message.setText(jmsg.getString("body"));
			message.id=jmsg.getInt("mid");
			message.time=Global.timeDiff+jmsg.getInt("date");
			// These maps are final so the nested users.get handler can write into them.
			final HashMap<Integer, String> fwdNames=new HashMap<Integer, String>();
			final HashMap<Integer, String> fwdPhotos=new HashMap<Integer, String>();
			if(jmsg.has("fwd_messages")){
				final Vector<Integer> fwdUids=new Vector<Integer>();
				findUserIDs(jmsg.getJSONArray("fwd_messages"), fwdUids);
				String uids="";
				for(int uid:fwdUids){
					uids+=","+uid;
				}
				// Drops the leading comma: uids 7 and 9 build ",7,9", which becomes "7,9".
				uids=uids.substring(1);
				// The lookup runs through execSync before fillFwdMessages, which reads the maps
				// this handler fills. Parse errors inside the handler are swallowed, and a failed
				// request is reported to the callback.
				new APIRequest("users.get").param("uids", uids).param("fields", Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec").handler(new APIHandler() {
					
					public void success(JSONObject r) {
						try{
							JSONArray users=r.getJSONArray("response");
							for(int i=0;i<users.length();i++){
								int uid=users.getJSONObject(i).getInt("uid");
								String name=users.getJSONObject(i).getString("first_name")+" "+users.getJSONObject(i).getString("last_name");
								String photo=users.getJSONObject(i).getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
								fwdNames.put(uid, name);
								fwdPhotos.put(uid, photo);
							}
						}catch(Exception x){}
					}
					
					public void fail(int ecode, String emsg) {
						if(callback!=null)
							callback.fail(ecode, emsg);
					}
				}).execSync();
				message.fwdMessages=new Message.FwdMessage[jmsg.getJSONArray("fwd_messages").length()];
				fillFwdMessages(message.fwdMessages, jmsg.getJSONArray("fwd_messages"), fwdNames, fwdPhotos);
			}
			if(jmsg.has("attachments")){
				JSONArray atts=jmsg.getJSONArray("attachments");
				// Reserves one extra slot at the end when geo is present; the geo block below
				// writes into that last slot.
				message.attachments=new Attachment[atts.length()+(jmsg.has("geo") ? 1 : 0)];
				fillAttachments(message.attachments, atts);
				// attachCount indices used here are 0 photo, 1 audio, 2 video and 3 doc; index 5
				// counts geo below. Photo src URLs are collected in attachment order.
				for(int i=0;i<atts.length();i++){
					String type=atts.getJSONObject(i).getString("type");
					if("photo".equals(type)){
						message.attachCount[0]++;
						message.photoURLs.add(atts.getJSONObject(i).getJSONObject("photo").getString("src"));
					}
					if("video".equals(type)){
						message.attachCount[2]++;
					}
					if("audio".equals(type)){
						message.attachCount[1]++;
					}
					if("doc".equals(type)){
						message.attachCount[3]++;
					}
				}
			}
			if(jmsg.has("geo")){
				message.attachCount[5]++;
				// With geo but no attachments, a one-slot array is created so the last-slot write
				// still has a place.
				if(message.attachments==null)
					message.attachments=new Attachment[1];
				message.attachments[message.attachments.length-1]=Attachment.parseGeo(jmsg.getJSONObject("geo"));
			}
		}catch(Exception x){
			message=null;
		}
		return message;
	}
	
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((Message) result);
			}
		}
	}

	/**
	 * Fills msgs, which the caller sizes to jmsgs.length(), with one FwdMessage per entry, and
	 * recurses into nested forwards using the same maps. A sender missing from the users.get
	 * result gets a null name and photo. Geo uses the same last-slot rule as parse.
	 */
	private void fillFwdMessages(Message.FwdMessage[] msgs, JSONArray jmsgs, HashMap<Integer, String> names, HashMap<Integer, String> photos) throws Exception{
		for(int i=0;i<jmsgs.length();i++){
			JSONObject jfmsg=jmsgs.getJSONObject(i);
			Message.FwdMessage fmsg=new Message.FwdMessage();
			fmsg.sender=jfmsg.getInt("uid");
			fmsg.text=jfmsg.getString("body");
			fmsg.time=Global.timeDiff+jfmsg.getInt("date");
			fmsg.username=names.get(fmsg.sender);
			fmsg.userphoto=photos.get(fmsg.sender);
			if(jfmsg.has("attachments")){
				fmsg.attachments=new Attachment[jfmsg.getJSONArray("attachments").length()+(jfmsg.has("geo") ? 1 : 0)];
				fillAttachments(fmsg.attachments, jfmsg.getJSONArray("attachments"));
			}
			if(jfmsg.has("fwd_messages")){
				fmsg.fwdMessages=new Message.FwdMessage[jfmsg.getJSONArray("fwd_messages").length()];
				fillFwdMessages(fmsg.fwdMessages, jfmsg.getJSONArray("fwd_messages"), names, photos);
			}
			if(jfmsg.has("geo")){
				if(fmsg.attachments==null)
					fmsg.attachments=new Attachment[1];
				fmsg.attachments[fmsg.attachments.length-1]=Attachment.parseGeo(jfmsg.getJSONObject("geo"));
			}
			msgs[i]=fmsg;
		}
	}
	
	/**
	 * Writes the parsed attachments into the first array.length() slots, leaving any trailing geo
	 * slot for the caller.
	 */
	private void fillAttachments(Attachment[] atts, JSONArray array) throws Exception {
		for(int i=0;i<array.length();i++){
			atts[i]=Attachment.parse(array.getJSONObject(i), 0);
		}
	}
	
	/**
	 * Collects sender uids depth-first, adding each uid only once and in first-seen order.
	 */
	private void findUserIDs(JSONArray msgs, Vector<Integer> array) throws Exception{
		for(int i=0;i<msgs.length();i++){
			int uid=msgs.getJSONObject(i).getInt("uid");
			if(!array.contains(uid))
				array.add(uid);
			if(msgs.getJSONObject(i).has("fwd_messages"))
				findUserIDs(msgs.getJSONObject(i).getJSONArray("fwd_messages"), array);
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		public void success(Message msg);
		public void fail(int ecode, String emsg);
	}
}
