package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * photos.* of the stub server (stubs/) and fave.getPhotos. A photo is a record of "photos": {pid,
 * owner_id, aid (-6: the owner's profile photos), src, src_big, text, created, lat, long, likes:
 * [uids], tags: [{tag_id, uid, tagged_name, x, y, x2, y2}]}; an album one of "albums": {aid,
 * owner_id, title, description, created}. Comments and likes: WallMethods.
 */
class PhotosMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {uid or gid, aid} -> [photos of the album, oldest first]
		s.method("photos.get", c -> {
			int me=c.uid(), owner=owner(c), aid=c.integer("aid");
			List<JSONObject> list=new ArrayList<JSONObject>();
			for(JSONObject p:WallMethods.newestFirst(c.state.all("photos")))
				if(p.getInt("owner_id")==owner && p.optInt("aid")==aid)
					list.add(0, p);
			JSONArray r=new JSONArray();
			for(JSONObject p:list)
				r.put(photo(c.state, p, me));
			return r;
		});
		// {owner_id, offset, count} -> [total, photos newest first...]
		s.method("photos.getAll", c -> {
			int me=c.uid(), owner=c.integer("owner_id");
			List<JSONObject> list=new ArrayList<JSONObject>();
			for(JSONObject p:WallMethods.newestFirst(c.state.all("photos")))
				if(p.getInt("owner_id")==owner)
					list.add(p);
			return page(c, list, me);
		});
		// {uid, offset, count} -> [total, photos the user is tagged on, newest first...]
		s.method("photos.getUserPhotos", c -> page(c, WallMethods.newestFirst(WallMethods.taggedIn(c.state, "photos", c.integer("uid"))), c.uid()));
		// {offset, count} -> [total, photos the caller likes...]
		s.method("fave.getPhotos", c -> page(c, WallMethods.faves(c.state, "photos", c.uid()), c.uid()));
		// {uid or gid (default: the caller)} -> [{aid, owner_id, title, description, created,
		// size}], no array (null) when there are none
		s.method("photos.getAlbums", c -> {
			int owner=c.has("uid") || c.has("gid") ? owner(c) : c.uid();
			JSONArray r=new JSONArray();
			for(JSONObject a:c.state.all("albums"))
				if(a.getInt("owner_id")==owner){
					int size=0;
					for(JSONObject p:c.state.all("photos"))
						if(p.getInt("owner_id")==owner && p.optInt("aid")==a.getInt("aid"))
							size++;
					r.put(c.state.shape(a).put("size", size));
				}
			return r.length()>0 ? r : null;
		});
		// {title, description} -> the caller's new album
		s.method("photos.createAlbum", c -> {
			JSONObject a=new JSONObject().put("aid", c.state.nextId("albums", "aid")).put("owner_id", c.uid()).put("title", c.str("title"))
				.put("description", c.str("description", "")).put("created", c.state.now());
			c.state.list("albums").put(a);
			return c.state.shape(a);
		});
		// {photos: "oid_pid,..."} -> [photos]
		s.method("photos.getById", c -> {
			int me=c.uid();
			JSONArray r=new JSONArray();
			for(JSONObject p:WallMethods.items(c, "photos", "photos", "pid"))
				r.put(photo(c.state, p, me));
			return r;
		});
		// {owner_id, pid} -> [tags]
		s.method("photos.getTags", c -> {
			c.uid();
			JSONObject p=WallMethods.item(c.state, "photos", "pid", c.integer("owner_id"), c.integer("pid"));
			return p.has("tags") ? p.getJSONArray("tags") : new JSONArray();
		});
		// {oid, pid}: the owner's own photo
		s.method("photos.delete", c -> {
			JSONObject p=WallMethods.item(c.state, "photos", "pid", c.integer("oid"), c.integer("pid"));
			if(p.getInt("owner_id")!=c.uid())
				throw new ApiError(15, "Access denied");
			WallMethods.remove(c.state.list("photos"), p);
			return 1;
		});
	}

	/** uid, or -gid */
	static int owner(Call c){
		return c.has("gid") ? -c.integer("gid") : c.integer("uid");
	}

	/** [total, items offset..offset+count] */
	static JSONArray page(Call c, List<JSONObject> list, int me) throws JSONException {
		int offset=c.integer("offset", 0), count=c.integer("count", 50);
		JSONArray r=new JSONArray().put(list.size());
		for(int i=offset;i<list.size() && i<offset+count;i++)
			r.put(photo(c.state, list.get(i), me));
		return r;
	}

	/** A photo for an answer: the record with likes {count, user_likes} and comments {count}. */
	static JSONObject photo(State s, JSONObject p, int me) throws JSONException {
		return s.shape(p).put("likes", WallMethods.likes(p, me))
			.put("comments", new JSONObject().put("count", WallMethods.comments(s, "photo", p.getInt("owner_id"), p.getInt("pid")).size()));
	}
}
