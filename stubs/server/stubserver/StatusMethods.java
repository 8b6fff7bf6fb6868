package stubserver;

import org.json.JSONObject;

/**
 * status.* of the stub server (stubs/). A user's status is a record of the "statuses" section:
 * {uid, text, audio: "<owner_id>_<aid>" while a track is broadcast, broadcast: true when the user
 * allows that}.
 */
class StatusMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {uid} (default: the caller) -> {text, audio: {aid, owner_id, artist, title, duration, url}}
		// (text "artist - title" while a track is broadcast)
		s.method("status.get", c -> {
			int uid=c.has("uid") ? c.integer("uid") : c.uid();
			if(c.state.user(uid)==null)
				throw new ApiError(113, "Invalid user id");
			JSONObject st=c.state.find("statuses", "uid", uid);
			JSONObject r=new JSONObject().put("text", st==null ? "" : st.optString("text"));
			JSONObject audio=st!=null && st.has("audio") ? c.state.attachment("audio"+st.getString("audio")) : null;
			if(audio!=null)
				r.put("audio", audio.getJSONObject("audio")).put("text", audio.getJSONObject("audio").getString("artist")+" - "+audio.getJSONObject("audio").getString("title"));
			return r;
		});
		// {text} sets the text and ends a broadcast; {audio: "oid_aid"} broadcasts that track,
		// error 221 when the user has broadcasting off
		s.method("status.set", c -> {
			int uid=c.uid();
			JSONObject st=c.state.find("statuses", "uid", uid);
			if(st==null){
				st=new JSONObject().put("uid", uid);
				c.state.list("statuses").put(st);
			}
			if(c.has("audio")){
				if(!st.optBoolean("broadcast"))
					throw new ApiError(221, "User disabled track name broadcast");
				if(c.state.attachment("audio"+c.str("audio"))==null)
					throw Call.missing("audio");
				st.put("audio", c.str("audio"));
			}else{
				st.put("text", c.str("text"));
				st.remove("audio");
			}
			return 1;
		});
	}
}
