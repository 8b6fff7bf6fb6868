package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The name and photo of a dialog that a new message starts, and whether that message is read; a
 * chat (peer 2000000000+chat_id) gives its title and the photo "M|p1|p2..." of up to four other
 * members. parse yields Object[]{photo, name, read}.
 */
public class GetMessageInfo extends APIRequest {

	Callback callback;

	public GetMessageInfo(int peerID, int mid){
		super("execute");
		String photo=FriendsGet.photoField();
		String m="var m=API.messages.getById({mid:"+mid+"})[1];";
		if(peerID>2000000000)
			param("code", m+"var c=API.messages.getChat({chat_id:"+(peerID-2000000000)+",fields:\""+photo+"\"});return {name:c.title,u:c.users,read:m.read_state};");
		else
			param("code", m+"var p=API.getProfiles({uids:"+peerID+",fields:\""+photo+"\"})[0];return {name:p.first_name+\" \"+p.last_name,photo:p."+photo+",read:m.read_state};");
	}

	public Object parse(JSONObject o){
		try{
			JSONObject r=o.getJSONObject("response");
			String photo=r.optString("photo");
			JSONArray u=r.optJSONArray("u");
			if(u!=null){
				photo="M";
				for(int i=0, n=0;i<u.length() && n<4;i++){
					if(u.getJSONObject(i).getInt("uid")!=Global.uid){
						photo+="|"+u.getJSONObject(i).getString(FriendsGet.photoField());
						n++;
					}
				}
			}
			return new Object[]{photo, r.getString("name"), r.getInt("read")==1};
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
				callback.success((String)r[0], (String)r[1], (Boolean)r[2]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(String photo, String name, boolean read);
		public abstract void fail(int ecode, String emsg);
	}
}
