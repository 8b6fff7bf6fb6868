package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * video.* of the stub server (stubs/) and fave.getVideos. A video is a record of "videos": {vid,
 * owner_id, title, description, duration, date, views, image, url (a file the server serves) or
 * external (a page that plays it), album_id, likes: [uids], tags: [uids]}; an album one of
 * "video_albums": {album_id, owner_id, title}. Comments and likes: WallMethods.
 */
class VideoMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {videos: "oid_vid[_key],..."} or {uid or gid, offset, count, aid} -> [total, videos
		// newest first...]
		s.method("video.get", c -> {
			int me=c.uid();
			List<JSONObject> list=new ArrayList<JSONObject>();
			if(c.has("videos")){
				list.addAll(WallMethods.items(c, "videos", "videos", "vid"));
			}else{
				int owner=PhotosMethods.owner(c);
				for(JSONObject v:WallMethods.newestFirst(c.state.all("videos")))
					if(v.getInt("owner_id")==owner && (!c.has("aid") || v.optInt("album_id")==c.integer("aid")))
						list.add(v);
			}
			return page(c, list, me);
		});
		// {uid, offset, count} -> [total, videos the user is tagged in...]
		s.method("video.getUserVideos", c -> page(c, WallMethods.newestFirst(WallMethods.taggedIn(c.state, "videos", c.integer("uid"))), c.uid()));
		// {offset, count} -> [total, videos the caller likes...]
		s.method("fave.getVideos", c -> page(c, WallMethods.faves(c.state, "videos", c.uid()), c.uid()));
		// {q, offset, count} -> [videos whose title or description holds q]
		s.method("video.search", c -> {
			int me=c.uid();
			String q=c.str("q").toLowerCase();
			List<JSONObject> list=new ArrayList<JSONObject>();
			for(JSONObject v:WallMethods.newestFirst(c.state.all("videos")))
				if((v.optString("title")+" "+v.optString("description")).toLowerCase().contains(q))
					list.add(v);
			JSONArray r=page(c, list, me);
			r.remove(0);
			return r;
		});
		// {uid or gid, count} -> [total, {album_id, owner_id, title}...]
		s.method("video.getAlbums", c -> {
			c.uid();
			int owner=PhotosMethods.owner(c);
			JSONArray r=new JSONArray().put(0);
			for(JSONObject a:c.state.all("video_albums"))
				if(a.getInt("owner_id")==owner)
					r.put(c.state.shape(a));
			return r.put(0, r.length()-1);
		});
		// {vid, oid}: a copy in the caller's videos -> its vid
		s.method("video.add", c -> {
			int me=c.uid();
			JSONObject v=new JSONObject(WallMethods.item(c.state, "videos", "vid", c.integer("oid"), c.integer("vid")).toString());
			int vid=c.state.nextId("videos", "vid");
			v.put("vid", vid).put("owner_id", me).put("date", c.state.now()).put("likes", new JSONArray()).remove("album_id");
			v.remove("tags");
			c.state.list("videos").put(v);
			return vid;
		});
		// {vid, oid}: the owner's own video
		s.method("video.delete", c -> {
			JSONObject v=WallMethods.item(c.state, "videos", "vid", c.integer("oid"), c.integer("vid"));
			if(v.getInt("owner_id")!=c.uid())
				throw new ApiError(15, "Access denied");
			WallMethods.remove(c.state.list("videos"), v);
			return 1;
		});
	}

	/** [total, items offset..offset+count] */
	static JSONArray page(Call c, List<JSONObject> list, int me) throws JSONException {
		int offset=c.integer("offset", 0), count=c.integer("count", 50);
		JSONArray r=new JSONArray().put(list.size());
		for(int i=offset;i<list.size() && i<offset+count;i++)
			r.put(video(c.state, list.get(i), me));
		return r;
	}

	/**
	 * A video for an answer: the record with files {mp4_240: its url} or {external}, likes {count,
	 * user_likes} and comments {count}.
	 */
	static JSONObject video(State s, JSONObject v, int me) throws JSONException {
		return s.shape(v).put("files", v.has("external") ? new JSONObject().put("external", v.getString("external")) : new JSONObject().put("mp4_240", v.optString("url")))
			.put("likes", WallMethods.likes(v, me))
			.put("comments", new JSONObject().put("count", WallMethods.comments(s, "video", v.getInt("owner_id"), v.getInt("vid")).size()));
	}
}
