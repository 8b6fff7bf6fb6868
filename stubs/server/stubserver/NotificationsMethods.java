package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replies page of the stub server (stubs/): notifications.get, what others did with the
 * caller's posts, photos, videos and comments, computed from the state.
 */
class NotificationsMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {offset, count} -> {count, items, profiles}, newest first. An item is {type, date, parent,
		// feedback, comment}: type "comment" (on the caller's item), "reply" (to the caller's
		// comment), "like" (of the item, or of the caller's comment; dated as the liked record, as
		// likes keep no date), "copy" (reposts of the post, dated as the latest); parent the item
		// {type: post, photo or video, id, owner_id, date, text, thumb, likes {count,
		// user_likes}}; feedback the comment {id, from_id, text} or the users [uids]; comment the
		// caller's comment {id, text} that was replied to or liked.
		s.method("notifications.get", c -> {
			int me=c.uid();
			List<JSONObject> items=new ArrayList<JSONObject>();
			for(String[] k:WallMethods.COMMENTS)
				for(JSONObject rec:c.state.all(k[3])){
					if(rec.optInt("owner_id")!=me)
						continue;
					JSONArray likes=others(rec.optJSONArray("likes"), me), copies=new JSONArray();
					int last=0;
					if(likes.length()>0)
						items.add(item("like", date(rec), parent(k, rec, me)).put("feedback", likes));
					for(JSONObject p:c.state.all("posts"))
						if(k[0].equals("post") && p.has("repost") && p.getJSONObject("repost").getInt("owner_id")==me && p.getJSONObject("repost").getInt("post_id")==rec.getInt("id") && p.getInt("from_id")!=me){
							copies.put(p.getInt("from_id"));
							last=Math.max(last, p.getInt("date"));
						}
					if(copies.length()>0)
						items.add(item("copy", last, parent(k, rec, me)).put("feedback", copies));
				}
			for(JSONObject cm:c.state.all("comments")){
				if(cm.optBoolean("deleted"))
					continue;
				String[] k=null;
				for(String[] ck:WallMethods.COMMENTS)
					if(ck[0].equals(cm.getString("type")))
						k=ck;
				JSONObject rec=null;
				for(JSONObject o:c.state.all(k[3]))
					if(o.optInt("owner_id")==cm.getInt("owner_id") && o.optInt(k[4])==cm.getInt("item_id"))
						rec=o;
				if(rec==null)
					continue;
				JSONObject to=cm.has("reply_to_cid") ? c.state.find("comments", "cid", cm.getInt("reply_to_cid")) : null;
				JSONObject fb=new JSONObject().put("id", cm.getInt("cid")).put("from_id", cm.getInt("from_id")).put("text", cm.getString("text"));
				if(cm.getInt("from_id")==me){
					JSONArray likes=others(cm.optJSONArray("likes"), me);
					if(likes.length()>0)
						items.add(item("like", cm.getInt("date"), parent(k, rec, me)).put("feedback", likes).put("comment", mine(cm)));
				}else if(to!=null && to.getInt("from_id")==me)
					items.add(item("reply", cm.getInt("date"), parent(k, rec, me)).put("feedback", fb).put("comment", mine(to)));
				else if(cm.getInt("owner_id")==me)
					items.add(item("comment", cm.getInt("date"), parent(k, rec, me)).put("feedback", fb));
			}
			items.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("date")).reversed());
			int offset=c.integer("offset", 0), count=c.integer("count", 20);
			JSONArray page=new JSONArray();
			Set<Integer> users=new LinkedHashSet<Integer>();
			for(int i=offset;i<items.size() && i<offset+count;i++){
				JSONObject it=items.get(i);
				page.put(it);
				users.add(it.getJSONObject("parent").getInt("owner_id"));
				JSONArray fb=it.optJSONArray("feedback");
				for(int j=0;fb!=null && j<fb.length();j++)
					users.add(fb.getInt(j));
				if(fb==null)
					users.add(it.getJSONObject("feedback").getInt("from_id"));
			}
			return new JSONObject().put("count", items.size()).put("items", page).put("profiles", FriendsMethods.profiles(c.state, users, List.of("sex", "photo_rec", "photo_medium_rec")));
		});
	}

	static JSONObject item(String type, int date, JSONObject parent) throws JSONException {
		return new JSONObject().put("type", type).put("date", date).put("parent", parent);
	}

	static int date(JSONObject rec){
		return rec.has("date") ? rec.optInt("date") : rec.optInt("created");
	}

	static JSONObject parent(String[] k, JSONObject rec, int me) throws JSONException {
		return new JSONObject().put("type", k[0]).put("id", rec.getInt(k[4])).put("owner_id", rec.getInt("owner_id")).put("date", date(rec))
			.put("text", rec.optString("video".equals(k[0]) ? "description" : "text"))
			.put("thumb", "post".equals(k[0]) ? "" : rec.optString("photo".equals(k[0]) ? "src" : "image")).put("likes", WallMethods.likes(rec, me));
	}

	static JSONObject mine(JSONObject cm) throws JSONException {
		return new JSONObject().put("id", cm.getInt("cid")).put("text", cm.getString("text"));
	}

	/** The uids of a likes list but the caller. */
	static JSONArray others(JSONArray likes, int me){
		JSONArray r=new JSONArray();
		for(int i=0;likes!=null && i<likes.length();i++)
			if(likes.optInt(i)!=me)
				r.put(likes.optInt(i));
		return r;
	}
}
