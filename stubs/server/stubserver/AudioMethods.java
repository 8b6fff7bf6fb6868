package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * audio.* and docs.get of the stub server (stubs/). A track is a record of the "audio" section {aid, owner_id,
 * artist, title, duration, url, lyrics_id, lyrics}; an album a record of "audio_albums"
 * {album_id, owner_id, title, aids}. Broadcasting the track played to the status is the
 * "broadcast" flag of the user's record in "statuses" (StatusMethods).
 * A document is a record of "docs" {did, owner_id, title, ext, size, url}.
 */
class AudioMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {uid or gid (neither or 0: the caller), album_id} -> [tracks] (no count)
		s.method("audio.get", c -> {
			int owner=owner(c), album=c.integer("album_id", 0);
			JSONObject a=album>0 ? c.state.find("audio_albums", "album_id", album) : null;
			JSONArray r=new JSONArray();
			for(JSONObject t:c.state.all("audio"))
				if(t.getInt("owner_id")==owner && (album<=0 || a!=null && GroupsMethods.contains(a.optJSONArray("aids"), t.getInt("aid"))))
					r.put(c.state.shape(t));
			return r;
		});
		// {uid or gid} -> [tracks of that user's friends that the user doesn't have] (no count)
		s.method("audio.getRecommendations", c -> {
			int owner=owner(c);
			List<String> own=new ArrayList<String>();
			for(JSONObject t:c.state.all("audio"))
				if(t.getInt("owner_id")==owner)
					own.add(t.getString("artist")+" - "+t.getString("title"));
			List<Integer> friends=FriendsMethods.friends(c.state, owner);
			JSONArray r=new JSONArray();
			for(JSONObject t:c.state.all("audio"))
				if(friends.contains(t.getInt("owner_id")) && !own.contains(t.getString("artist")+" - "+t.getString("title")))
					r.put(c.state.shape(t));
			return r;
		});
		// {audios: "oid_aid,..."} -> [tracks]
		s.method("audio.getById", c -> {
			JSONArray r=new JSONArray();
			for(String id:c.words("audios")){
				JSONObject t=c.state.attachment("audio"+id);
				if(t!=null)
					r.put(t.getJSONObject("audio"));
			}
			return r;
		});
		// {q, count} -> [count, tracks whose artist or title holds q...]
		s.method("audio.search", c -> {
			String q=c.str("q").toLowerCase();
			List<JSONObject> r=new ArrayList<JSONObject>();
			for(JSONObject t:c.state.all("audio"))
				if((t.getString("artist")+" "+t.getString("title")).toLowerCase().contains(q))
					r.add(c.state.shape(t));
			return FriendsMethods.page(c, r);
		});
		// {aid, oid} -> the aid of the caller's copy
		s.method("audio.add", c -> {
			JSONObject t=track(c);
			JSONObject copy=new JSONObject(t.toString()).put("aid", c.state.nextId("audio", "aid")).put("owner_id", c.uid());
			c.state.list("audio").put(copy);
			return copy.getInt("aid");
		});
		// {aid, oid}: the caller's own tracks only, else error 15
		s.method("audio.delete", c -> {
			JSONObject t=track(c);
			if(t.getInt("owner_id")!=c.uid())
				throw new ApiError(15, "Access denied");
			JSONArray a=c.state.list("audio");
			for(int i=0;i<a.length();i++)
				if(a.opt(i)==t){
					a.remove(i);
					break;
				}
			return 1;
		});
		// {uid or gid, count} -> [count, {album_id, owner_id, title}...]
		s.method("audio.getAlbums", c -> {
			int owner=owner(c);
			List<JSONObject> r=new ArrayList<JSONObject>();
			for(JSONObject a:c.state.all("audio_albums"))
				if(a.getInt("owner_id")==owner)
					r.add(new JSONObject().put("album_id", a.getInt("album_id")).put("owner_id", owner).put("title", a.getString("title")));
			return FriendsMethods.page(c, r);
		});
		// {enabled: 0|1}; turning it off also ends the broadcast of a track
		s.method("audio.setBroadcast", c -> {
			int me=c.uid();
			JSONObject st=c.state.find("statuses", "uid", me);
			if(st==null){
				st=new JSONObject().put("uid", me).put("text", "");
				c.state.list("statuses").put(st);
			}
			st.put("broadcast", c.integer("enabled")==1);
			if(c.integer("enabled")!=1)
				st.remove("audio");
			return 1;
		});
		// {lyrics_id} -> {lyrics_id, text}
		s.method("audio.getLyrics", c -> {
			JSONObject t=c.state.find("audio", "lyrics_id", c.integer("lyrics_id"));
			if(t==null)
				throw Call.missing("lyrics_id");
			return new JSONObject().put("lyrics_id", t.getInt("lyrics_id")).put("text", t.getString("lyrics"));
		});
		// {oid (default: the caller), offset, count} -> [count, documents...]
		s.method("docs.get", c -> {
			int owner=c.has("oid") ? c.integer("oid") : c.uid();
			List<JSONObject> r=new ArrayList<JSONObject>();
			for(JSONObject d:c.state.all("docs"))
				if(d.getInt("owner_id")==owner)
					r.add(c.state.shape(d));
			return FriendsMethods.page(c, r);
		});
	}

	/** uid, or -gid; the caller when neither is given (or 0). */
	static int owner(Call c){
		int uid=c.integer("uid", 0), gid=c.integer("gid", 0);
		return uid>0 ? uid : gid>0 ? -gid : c.uid();
	}

	/** The track of the call's oid and aid. */
	static JSONObject track(Call c) throws JSONException {
		for(JSONObject t:c.state.all("audio"))
			if(t.getInt("owner_id")==c.integer("oid") && t.getInt("aid")==c.integer("aid"))
				return t;
		throw Call.missing("aid");
	}
}
