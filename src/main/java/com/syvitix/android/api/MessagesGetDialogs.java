/*
 * Fetches one page of dialogs through a single execute call. Its script loads the dialogs, their
 * partners' profiles, the profiles of active chat members and the counters, and parse joins these
 * into DialogEntry objects. Profiles from p carry names and online state and are indexed by uid
 * first. Entries from p2 only fill uids that are still missing, so they never replace the fuller p
 * profiles. parse returns {total, entries} for invokeCallback to unpack, and errors reach the
 * callback through the handler's fail path.
 */
package com.syvitix.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvitix.android.APIRequest;
import com.syvitix.android.DialogEntry;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;
import com.syvitix.android.VKApplication;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetDialogs extends APIRequest {

	Callback callback;
	
	public MessagesGetDialogs(int offset, int count) {
		super("execute");
		// The script gathers the non-empty chat_active values into act, so one extra getProfiles
		// call fetches photos for the members of every chat at once. count and offset are placed
		// directly into the script text.
		param("code",
			"var a=API.messages.getDialogs({\"count\":"+count+",\"offset\":"+offset+"});var p=API.getProfiles({uids:a@.uid,fields:\""+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online\"});"+
			"var act=[]; var i=0; var _act=a@.chat_active; while(i<_act.length){if(_act[i].length+\"\"!=\"\"){act=act+_act[i];} i=i+1;}"+
			"var p2=API.getProfiles({uids:act,fields:\""+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+"\"});"+
			"return{p2:p2,a:a,p:p,c:API.getCounters()};");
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
		try{
			SharedPreferences _pref=VKApplication.context.getSharedPreferences((String)null, Context.MODE_PRIVATE);
			// Holds the current user's stored photo, or an empty string if none is saved. It is
			// shown beside outgoing last messages.
			String myPhoto=_pref.getString("userphoto", "");
			Vector<DialogEntry> results=new Vector<DialogEntry>();
			HashMap<Integer, UserProfile> profiles=new HashMap<Integer, UserProfile>();
			JSONArray p=o.optJSONObject("response").optJSONArray("p");
			if(p!=null){
				for(int i=0;i<p.length();i++){
					UserProfile up=new UserProfile();
					up.firstName=p.optJSONObject(i).optString("first_name");
					up.fullName=p.optJSONObject(i).optString("first_name")+" "+p.optJSONObject(i).optString("last_name");
					up.photo=p.optJSONObject(i).optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					up.uid=p.optJSONObject(i).optInt("uid");
                    up.online = Global.getUserOnlineStatus(p.optJSONObject(i));
					profiles.put(up.uid, up);
				}
			}
			// Key 0 maps to a blank profile, so a message with uid 0 still finds an entry in the
			// map.
			profiles.put(0, new UserProfile());
			JSONArray p2=o.optJSONObject("response").optJSONArray("p2");
			if(p2!=null){
				for(int i=0;i<p2.length();i++){
					UserProfile up=new UserProfile();
					up.photo=p2.optJSONObject(i).optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					up.uid=p2.optJSONObject(i).optInt("uid");
					if(!profiles.containsKey(up.uid))
						profiles.put(up.uid, up);
				}
			}
			JSONArray a=o.optJSONObject("response").optJSONArray("a");
			if(a!=null){
				// Element 0 of a holds the total dialog count, and dialog objects start at index
				// 1. For example, a response of [12, d1, d2] gives a total of 12 and two entries.
				int total=a.optInt(0);
				for(int i=1;i<a.length();i++){
					DialogEntry entry=new DialogEntry();
					JSONObject msg=a.getJSONObject(i);
					if(profiles.containsKey(msg.getInt("uid")))
						entry.profile=profiles.get(msg.getInt("uid"));
					if(entry.profile==null){
						entry.profile=new UserProfile();
						entry.profile.uid=msg.getInt("uid");
					}
					entry.readState=msg.getInt("read_state")==1;
					entry.time=Global.timeDiff+msg.getInt("date");  
					entry.isOut=msg.getInt("out")==1;
					// Chat profiles get uids above 2000000000 (see below). Both outgoing messages
					// and chats therefore start with the user's own photo, and the chat branch may
					// replace it with the sender's photo.
					if(entry.isOut || entry.profile.uid>2000000000)
						entry.lastMsgPhoto=myPhoto;
					if(msg.has("mid"))
						entry.mid=msg.getInt("mid");
					// A chat is recognised by a chat_id field or by uid 0. Its profile uid becomes
					// 2000000000 plus chat_id, so chat 5 gives 2000000005.
					if(msg.has("chat_id") || msg.getInt("uid")==0){
						UserProfile profile=new UserProfile();
						profile.fullName=msg.getString("title");
						profile.uid=2000000000+msg.optInt("chat_id");
						try{
							JSONArray ca=msg.getJSONArray("chat_active");
							// photo becomes "M" followed by up to four member photos, each after a
							// "|" separator. Any exception in this block is swallowed, which
							// leaves photo unset or only partly built.
							profile.photo="M";
							for(int j=0;j<Math.min(ca.length(),4);j++){
								profile.photo+="|"+profiles.get(ca.getInt(j)).photo;
							}
						}catch(Exception x){}
						entry.profile=profile;
						entry.isConference=true;
						if(profiles.containsKey(msg.optInt("uid")))
							entry.lastMsgPhoto=profiles.get(msg.optInt("uid")).photo;
					}
					entry.setLastMessage(msg.getString("body").replace("<br>", "<br/>"));
					// Only the first attachment's type sets attachmentType: photo 0, audio 1,
					// video 2, doc 3. Geo (5) and forwarded messages (4) count only when there are
					// no attachments, and an unknown type leaves the field unchanged.
					if(msg.has("attachments")){
						String atype=msg.getJSONArray("attachments").getJSONObject(0).getString("type");
						if("photo".equals(atype))
							entry.attachmentType=0;
						if("audio".equals(atype))
							entry.attachmentType=1;
						if("video".equals(atype))
							entry.attachmentType=2;
						if("doc".equals(atype))
							entry.attachmentType=3;
					}else if(msg.has("geo")){
						entry.attachmentType=5;
					}else if(msg.has("fwd_messages")){
						entry.attachmentType=4;
					}
					results.add(entry);
				}
				Object[] os=new Object[]{total,results};
				return os;
			}
			// Without an a array, the result is still a valid pair with a total of 0 and no
			// entries.
			Object[] os=new Object[]{0,results};
			return os;
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}
	
	/**
	 * Unpacks {total, entries} by position; both arrays that parse returns use this layout.
	 */
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<DialogEntry>)r[1]);
			}
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		public void success(int total, Vector<DialogEntry> results);
		public void fail(int ecode, String emsg);
	}
}
