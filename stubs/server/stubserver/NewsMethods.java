package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news feed of the stub server (stubs/): newsfeed.get, newsfeed.getComments,
 * newsfeed.search, newsfeed.addBan, notifications.markAsViewed.
 *
 * A user's feed is the posts on the walls of their friends and groups and their friends' new
 * photos and photo tags (one item per user and day), newest first, without the sources they
 * banned ("newsfeed_bans": {uid, ids: [user ids, -group ids]}). The cursor "from" is the index of
 * the next item. Items are WallMethods.post()s; new photos are {type: photo or photo_tag,
 * source_id, date, photos or photo_tags: [count, the first max_photos (5) photos]}.
 */
class NewsMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {from, offset, count, filters (post,photo,photo_tag), source_ids, start_time, end_time,
		// max_photos} -> {items, profiles, groups, new_from, new_offset}
		s.method("newsfeed.get", c -> {
			int me=c.uid();
			List<Integer> sources=c.has("source_ids") ? c.ints("source_ids") : sources(c.state, me);
			List<String> filters=c.has("filters") ? c.words("filters") : List.of("post", "photo", "photo_tag");
			int max=c.integer("max_photos", 5);
			List<JSONObject> items=new ArrayList<JSONObject>();
			if(filters.contains("post"))
				for(JSONObject p:c.state.all("posts"))
					if(sources.contains(p.getInt("owner_id")))
						items.add(WallMethods.post(c.state, p, me));
			for(String f:new String[]{"photo", "photo_tag"})
				if(filters.contains(f))
					for(int src:sources)
						if(src>0)
							photoItems(c.state, f, src, max, me, items);
			List<JSONObject> shown=new ArrayList<JSONObject>();
			for(JSONObject it:WallMethods.newestFirst(items))
				if(it.getInt("date")>=c.integer("start_time", 0) && it.getInt("date")<=c.integer("end_time", Integer.MAX_VALUE))
					shown.add(it);
			int start=from(c)+c.integer("offset", 0);
			JSONObject r=page(c, shown, start);
			return r.put("new_from", String.valueOf(start+r.getJSONArray("items").length())).put("new_offset", 0);
		});
		// {from, count, last_comments} -> {items, profiles, groups, new_from}: the posts, photos
		// and videos the caller owns or commented on, latest comment first, each with its last
		// three comments as comments.list [{cid, from_id, date, text}]
		s.method("newsfeed.getComments", c -> {
			int me=c.uid();
			Map<String, List<JSONObject>> threads=new LinkedHashMap<String, List<JSONObject>>();
			for(JSONObject cm:c.state.all("comments"))
				if(!cm.optBoolean("deleted"))
					threads.computeIfAbsent(cm.getString("type")+cm.getInt("owner_id")+"_"+cm.getInt("item_id"), k -> new ArrayList<JSONObject>()).add(cm);
			List<JSONObject> items=new ArrayList<JSONObject>();
			Map<JSONObject, Integer> last=new HashMap<JSONObject, Integer>();
			for(List<JSONObject> t:threads.values()){
				JSONObject first=t.get(0);
				boolean mine=first.getInt("owner_id")==me;
				for(JSONObject cm:t)
					mine|=cm.getInt("from_id")==me;
				if(!mine)
					continue;
				t=WallMethods.comments(c.state, first.getString("type"), first.getInt("owner_id"), first.getInt("item_id"));
				JSONObject it=thread(c.state, first, me);
				JSONArray list=new JSONArray();
				for(JSONObject cm:t.subList(Math.max(0, t.size()-3), t.size()))
					list.put(new JSONObject().put("cid", cm.getInt("cid")).put("from_id", cm.getInt("from_id")).put("date", cm.getInt("date")).put("text", cm.getString("text")));
				it.put("comments", new JSONObject().put("count", t.size()).put("list", list));
				last.put(it, t.get(t.size()-1).getInt("date"));
				items.add(it);
			}
			items.sort((a, b) -> Integer.compare(last.get(b), last.get(a)));
			int start=from(c);
			JSONObject r=page(c, items, start);
			return r.put("new_from", String.valueOf(start+r.getJSONArray("items").length()));
		});
		// {q, offset, count} -> {items (posts whose text holds q), profiles, groups, new_offset,
		// new_from}
		s.method("newsfeed.search", c -> {
			int me=c.uid();
			String q=c.str("q").toLowerCase();
			List<JSONObject> items=new ArrayList<JSONObject>();
			for(JSONObject p:WallMethods.newestFirst(c.state.all("posts")))
				if(p.optString("text").toLowerCase().contains(q))
					items.add(WallMethods.post(c.state, p, me));
			int start=c.integer("offset", 0);
			JSONObject r=page(c, items, start);
			String next=String.valueOf(start+r.getJSONArray("items").length());
			return r.put("new_offset", Integer.parseInt(next)).put("new_from", next);
		});
		// {uids, gids}: their posts leave the caller's feed
		s.method("newsfeed.addBan", c -> {
			JSONArray ids=bans(c.state, c.uid());
			for(int uid:c.ints("uids"))
				ids.put(uid);
			for(int gid:c.ints("gids"))
				ids.put(-gid);
			return 1;
		});
		// the caller's notifications up to now are seen ("notifications_viewed": {uid, date})
		s.method("notifications.markAsViewed", c -> {
			int me=c.uid();
			JSONObject v=c.state.find("notifications_viewed", "uid", me);
			if(v==null)
				c.state.list("notifications_viewed").put(v=new JSONObject().put("uid", me));
			v.put("date", c.state.now());
			return 1;
		});
	}

	/** The caller's friends and groups, without the banned ones. */
	static List<Integer> sources(State s, int me) throws JSONException {
		List<Integer> r=WallMethods.friends(s, me);
		for(JSONObject g:s.all("groups"))
			if(WallMethods.has(g.optJSONArray("members"), me))
				r.add(-g.getInt("gid"));
		JSONArray bans=bans(s, me);
		for(int i=0;i<bans.length();i++)
			r.remove(Integer.valueOf(bans.getInt(i)));
		return r;
	}

	static JSONArray bans(State s, int me) throws JSONException {
		JSONObject b=s.find("newsfeed_bans", "uid", me);
		if(b==null)
			s.list("newsfeed_bans").put(b=new JSONObject().put("uid", me).put("ids", new JSONArray()));
		return b.getJSONArray("ids");
	}

	/** A user's new photos (photo) or photo tags (photo_tag), one item per day. */
	static void photoItems(State s, String type, int uid, int max, int me, List<JSONObject> items) throws JSONException {
		Map<Integer, List<JSONObject>> days=new LinkedHashMap<Integer, List<JSONObject>>();
		List<JSONObject> photos="photo".equals(type) ? new ArrayList<JSONObject>() : WallMethods.taggedIn(s, "photos", uid);
		if("photo".equals(type))
			for(JSONObject p:s.all("photos"))
				if(p.getInt("owner_id")==uid)
					photos.add(p);
		for(JSONObject p:WallMethods.newestFirst(photos))
			days.computeIfAbsent(p.getInt("created")/86400, d -> new ArrayList<JSONObject>()).add(p);
		for(List<JSONObject> day:days.values()){
			JSONArray a=new JSONArray().put(day.size());
			for(JSONObject p:day.subList(0, Math.min(max, day.size())))
				a.put(PhotosMethods.photo(s, p, me));
			items.add(new JSONObject().put("type", type).put("source_id", uid).put("date", day.get(0).getInt("created"))
				.put("photo".equals(type) ? "photos" : "photo_tags", a));
		}
	}

	/** A commented photo or video as a post (text, one attachment), or the commented post. */
	static JSONObject thread(State s, JSONObject cm, int me) throws JSONException {
		String type=cm.getString("type");
		int owner=cm.getInt("owner_id"), id=cm.getInt("item_id");
		if("post".equals(type))
			return WallMethods.post(s, WallMethods.item(s, "posts", "id", owner, id), me);
		JSONObject rec=WallMethods.item(s, "photo".equals(type) ? "photos" : "videos", "photo".equals(type) ? "pid" : "vid", owner, id);
		JSONObject att=s.attachment(type+owner+"_"+id);
		return new JSONObject().put("type", type).put("id", id).put("owner_id", owner).put("from_id", owner)
			.put("date", rec.has("created") ? rec.getInt("created") : rec.getInt("date")).put("text", rec.optString("photo".equals(type) ? "text" : "description"))
			.put("attachments", new JSONArray().put(att)).put("likes", WallMethods.likes(rec, me));
	}

	static int from(Call c){
		try{
			return Integer.parseInt(c.str("from", "0"));
		}catch(NumberFormatException e){
			return 0;
		}
	}

	/** {items start..start+count, profiles, groups} */
	static JSONObject page(Call c, List<JSONObject> items, int start) throws JSONException {
		int count=c.integer("count", 20);
		JSONArray a=new JSONArray();
		for(int i=Math.max(0, start);i<items.size() && i<start+count;i++)
			a.put(items.get(i));
		return WallMethods.authors(c.state, a, new JSONObject().put("items", a));
	}
}
