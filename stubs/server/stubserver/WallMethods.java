package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walls, comments and likes of the stub server (stubs/): wall.get, wall.delete, fave.getPosts,
 * the comments of posts, photos and videos (wall.*, photos.*, video.* getComments, addComment /
 * createComment, deleteComment, restoreComment), likes.add / likes.delete; and what users.get
 * and groups.getById add for a profile page (profileFields, groupFields).
 *
 * A post is a record of "posts": {id, owner_id (the wall), from_id, date, text, attachments,
 * geo, likes: [uids], repost: {owner_id, post_id}}. A comment is a record of "comments": {cid,
 * type: post, photo or video, owner_id, item_id, from_id, date, text, reply_to_cid, likes,
 * deleted: true once deleted (restorable)}. Likes are the "likes" list of the liked record.
 * A user with "deactivated" has a deleted page; a closed group's wall is for its members only.
 */
class WallMethods implements ApiServer.Family {

	/** comment type -> {method family, item param, record section, record id key, text key} */
	static final String[][] COMMENTS={
		{"post", "wall", "post_id", "posts", "id", "text"},
		{"photo", "photos", "pid", "photos", "pid", "message"},
		{"video", "video", "vid", "videos", "vid", "message"},
	};

	public void register(ApiServer s){
		// {owner_id (default: the caller), offset, count, filter: owner or all} ->
		// {count, items, profiles, groups}; error 18 for a deleted page, 15 for a closed group
		s.method("wall.get", c -> {
			int me=c.uid(), owner=c.integer("owner_id", 0);
			if(owner==0)
				owner=me;
			checkWall(c.state, owner, me);
			List<JSONObject> posts=new ArrayList<JSONObject>();
			for(JSONObject p:newestFirst(c.state.all("posts")))
				if(p.getInt("owner_id")==owner && (!"owner".equals(c.str("filter", "all")) || p.getInt("from_id")==owner))
					posts.add(p);
			return postPage(c, posts, me);
		});
		// {owner_id, post_id}: by the wall's owner or the post's author
		s.method("wall.delete", c -> {
			int me=c.uid();
			JSONObject p=item(c.state, "posts", "id", c.integer("owner_id"), c.integer("post_id"));
			if(p.getInt("owner_id")!=me && p.getInt("from_id")!=me)
				throw new ApiError(15, "Access denied");
			remove(c.state.list("posts"), p);
			return 1;
		});
		// {offset, count} -> the posts the caller likes, as wall.get
		s.method("fave.getPosts", c -> postPage(c, faves(c.state, "posts", c.uid()), c.uid()));
		for(String[] k:COMMENTS)
			comments(s, k);
		// {type: post, photo or video, owner_id, item_id (, repost: 1 shares a post on the
		// caller's wall)} -> {likes, reposts, post_id}
		s.method("likes.add", c -> like(c, true));
		s.method("likes.delete", c -> like(c, false));
	}

	/** <family>.getComments, addComment / createComment, deleteComment, restoreComment of one comment type. */
	static void comments(ApiServer s, String[] k){
		String type=k[0], fam=k[1], itemKey=k[2];
		// {owner_id, <item>, offset, count, sort: asc or desc} -> [total, {cid, from_id, date,
		// <text>, reply_to_cid, likes}...]
		s.method(fam+".getComments", c -> {
			int me=c.uid(), owner=c.integer("owner_id"), id=c.integer(itemKey);
			item(c.state, k[3], k[4], owner, id);
			List<JSONObject> list=comments(c.state, type, owner, id);
			if("desc".equals(c.str("sort", "asc")))
				Collections.reverse(list);
			int offset=c.integer("offset", 0), count=c.integer("count", 20);
			JSONArray r=new JSONArray().put(list.size());
			for(int i=offset;i<list.size() && i<offset+count;i++){
				JSONObject cm=list.get(i);
				JSONObject o=new JSONObject().put("cid", cm.getInt("cid")).put("from_id", cm.getInt("from_id")).put("date", cm.getInt("date"))
					.put(k[5], cm.getString("text")).put("likes", likes(cm, me));
				if(cm.has("reply_to_cid"))
					o.put("reply_to_cid", cm.getInt("reply_to_cid"));
				r.put(o);
			}
			return r;
		});
		// {owner_id, <item>, <text>, reply_to_cid} -> the new comment's cid
		s.method(fam+("post".equals(type) ? ".addComment" : ".createComment"), c -> {
			int me=c.uid(), owner=c.integer("owner_id"), id=c.integer(itemKey);
			item(c.state, k[3], k[4], owner, id);
			int cid=c.state.nextId("comments", "cid");
			JSONObject cm=new JSONObject().put("cid", cid).put("type", type).put("owner_id", owner).put("item_id", id)
				.put("from_id", me).put("date", c.state.now()).put("text", c.str(k[5])).put("likes", new JSONArray());
			if(c.has("reply_to_cid"))
				cm.put("reply_to_cid", c.integer("reply_to_cid"));
			c.state.list("comments").put(cm);
			return cid;
		});
		// {owner_id, cid}: by the comment's author or the item's owner
		s.method(fam+".deleteComment", c -> deleteComment(c, type, true));
		s.method(fam+".restoreComment", c -> deleteComment(c, type, false));
	}

	static Object deleteComment(Call c, String type, boolean delete) throws JSONException {
		int me=c.uid(), owner=c.integer("owner_id");
		JSONObject cm=c.state.find("comments", "cid", c.integer("cid"));
		if(cm==null || !type.equals(cm.getString("type")) || cm.getInt("owner_id")!=owner)
			throw Call.missing("cid");
		if(cm.getInt("from_id")!=me && owner!=me)
			throw new ApiError(15, "Access denied");
		cm.put("deleted", delete);
		return 1;
	}

	static Object like(Call c, boolean add) throws JSONException {
		int me=c.uid();
		String type=c.str("type");
		String[] k=null;
		for(String[] ck:COMMENTS)
			if(ck[0].equals(type))
				k=ck;
		if(k==null)
			throw Call.missing("type");
		JSONObject rec=item(c.state, k[3], k[4], c.integer("owner_id"), c.integer("item_id"));
		JSONArray likes=rec.optJSONArray("likes");
		if(likes==null)
			rec.put("likes", likes=new JSONArray());
		if(add && !has(likes, me))
			likes.put(me);
		if(!add)
			for(int i=likes.length()-1;i>=0;i--)
				if(likes.getInt(i)==me)
					likes.remove(i);
		JSONObject r=new JSONObject().put("likes", likes.length());
		if(add && c.integer("repost", 0)==1 && "post".equals(type)){
			int id=c.state.nextId("posts", "id");
			c.state.list("posts").put(new JSONObject().put("id", id).put("owner_id", me).put("from_id", me).put("date", c.state.now()).put("text", "")
				.put("repost", new JSONObject().put("owner_id", rec.getInt("owner_id")).put("post_id", rec.getInt("id"))).put("likes", new JSONArray()));
			r.put("post_id", id);
		}
		if("post".equals(type)){
			int reposts=0;
			for(JSONObject p:c.state.all("posts"))
				if(p.has("repost") && p.getJSONObject("repost").getInt("owner_id")==rec.getInt("owner_id") && p.getJSONObject("repost").getInt("post_id")==rec.getInt("id"))
					reposts++;
			r.put("reposts", reposts);
		}
		return r;
	}

	/** Error 18 for a deleted user's page, 15 for a closed group's wall that the caller isn't in. */
	static void checkWall(State s, int owner, int me) throws JSONException {
		if(owner>0){
			JSONObject u=s.user(owner);
			if(u==null)
				throw Call.missing("owner_id");
			if(u.has("deactivated"))
				throw new ApiError(18, "User was deleted or banned");
		}else{
			JSONObject g=s.find("groups", "gid", -owner);
			if(g==null)
				throw Call.missing("owner_id");
			if(g.optInt("is_closed")>0 && !has(g.optJSONArray("members"), me))
				throw new ApiError(15, "Access denied: this community is closed");
		}
	}

	/** {count, items (offset, count of them), profiles, groups} */
	static JSONObject postPage(Call c, List<JSONObject> posts, int me) throws JSONException {
		int offset=c.integer("offset", 0), count=c.integer("count", 20);
		JSONArray items=new JSONArray();
		for(int i=offset;i<posts.size() && i<offset+count;i++)
			items.put(post(c.state, posts.get(i), me));
		return authors(c.state, items, new JSONObject().put("count", posts.size()).put("items", items));
	}

	/**
	 * A post as the lists give it: {type: post, id, owner_id, from_id, date, text, attachments,
	 * geo, likes {count, user_likes}, comments {count}}; a repost has the original's text and
	 * attachments, copy_owner_id, copy_post_id, and its own text as copy_text.
	 */
	static JSONObject post(State s, JSONObject p, int me) throws JSONException {
		JSONObject r=new JSONObject().put("type", "post").put("id", p.getInt("id")).put("owner_id", p.getInt("owner_id"))
			.put("from_id", p.getInt("from_id")).put("date", p.getInt("date")).put("text", p.optString("text"))
			.put("likes", likes(p, me)).put("comments", new JSONObject().put("count", comments(s, "post", p.getInt("owner_id"), p.getInt("id")).size()));
		JSONObject content=p;
		if(p.has("repost")){
			JSONObject rp=p.getJSONObject("repost");
			for(JSONObject o:s.all("posts"))
				if(o.getInt("owner_id")==rp.getInt("owner_id") && o.getInt("id")==rp.getInt("post_id"))
					content=o;
			r.put("copy_owner_id", rp.getInt("owner_id")).put("copy_post_id", rp.getInt("post_id")).put("copy_text", p.optString("text")).put("text", content.optString("text"));
		}
		if(content.has("attachments"))
			r.put("attachments", s.attachments(content.getJSONArray("attachments")));
		if(content.has("geo"))
			r.put("geo", content.get("geo"));
		return r;
	}

	/** The comments (not deleted) on an item, oldest first. */
	static List<JSONObject> comments(State s, String type, int owner, int id) throws JSONException {
		List<JSONObject> r=new ArrayList<JSONObject>();
		for(JSONObject cm:s.all("comments"))
			if(type.equals(cm.getString("type")) && cm.getInt("owner_id")==owner && cm.getInt("item_id")==id && !cm.optBoolean("deleted"))
				r.add(cm);
		r.sort(Comparator.comparingInt(cm -> cm.optInt("date")));
		return r;
	}

	/**
	 * Adds "profiles" {uid, first_name, last_name, sex, photo_rec, photo_medium_rec} and "groups"
	 * {gid, name, photo, photo_medium} of the authors in items (from_id, owner_id, source_id,
	 * copy_owner_id, from_id of comments.list) to out.
	 */
	static JSONObject authors(State s, JSONArray items, JSONObject out) throws JSONException {
		Set<Integer> ids=new LinkedHashSet<Integer>();
		for(int i=0;i<items.length();i++){
			JSONObject it=items.getJSONObject(i);
			for(String k:new String[]{"from_id", "owner_id", "source_id", "copy_owner_id"})
				if(it.has(k))
					ids.add(it.getInt(k));
			JSONArray list=it.has("comments") ? it.getJSONObject("comments").optJSONArray("list") : null;
			for(int j=0;list!=null && j<list.length();j++)
				ids.add(list.getJSONObject(j).getInt("from_id"));
		}
		JSONArray profiles=new JSONArray(), groups=new JSONArray();
		for(int id:ids){
			JSONObject u=id>0 ? s.user(id) : null, g=id<0 ? s.find("groups", "gid", -id) : null;
			if(u!=null)
				profiles.put(UsersMethods.profile(u, List.of("sex", "photo_rec", "photo_medium_rec")));
			if(g!=null)
				groups.put(new JSONObject().put("gid", g.getInt("gid")).put("name", g.getString("name")).put("photo", g.optString("photo")).put("photo_medium", g.optString("photo_medium")));
		}
		return out.put("profiles", profiles).put("groups", groups);
	}

	/**
	 * What users.get adds for the caller (me) about user u when fields ask for it: is_friend,
	 * can_post (the user or a friend), can_write_private_message (anyone else), counters.
	 */
	static JSONObject profileFields(State s, JSONObject u, int me, List<String> fields, JSONObject out) throws JSONException {
		int uid=u.getInt("uid");
		List<Integer> friends=friends(s, uid);
		if(fields.contains("is_friend"))
			out.put("is_friend", friends.contains(me) ? 1 : 0);
		if(fields.contains("can_post"))
			out.put("can_post", uid==me || friends.contains(me) ? 1 : 0);
		if(fields.contains("can_write_private_message"))
			out.put("can_write_private_message", uid!=me && me!=0 ? 1 : 0);
		if(!fields.contains("counters"))
			return out;
		int mutual=0, groups=0, followers=0;
		for(int f:friends(s, me))
			if(uid!=me && friends.contains(f))
				mutual++;
		for(JSONObject g:s.all("groups"))
			if(has(g.optJSONArray("members"), uid))
				groups++;
		for(JSONObject f:s.all("friend_requests"))
			if(f.optInt("to")==uid)
				followers++;
		return out.put("counters", new JSONObject().put("photos", owned(s, "photos", uid)).put("user_photos", tagged(s, "photos", uid))
			.put("albums", owned(s, "albums", uid)).put("audios", owned(s, "audio", uid)).put("videos", owned(s, "videos", uid))
			.put("user_videos", tagged(s, "videos", uid)).put("friends", friends.size()).put("mutual_friends", mutual)
			.put("groups", groups).put("docs", owned(s, "docs", uid)).put("followers", followers));
	}

	/**
	 * What groups.getById adds for the caller (me) about group g: request (a join request waits),
	 * can_post (an admin, or a member of a group that isn't a page or an event), members_count,
	 * and counters when fields ask for them.
	 */
	static JSONObject groupFields(State s, JSONObject g, int me, List<String> fields, JSONObject out) throws JSONException {
		int gid=g.getInt("gid");
		out.put("request", GroupsMethods.request(s, gid, me)>=0 ? 1 : 0)
			.put("can_post", has(g.optJSONArray("admins"), me) || has(g.optJSONArray("members"), me) && "group".equals(g.optString("type")) ? 1 : 0)
			.put("members_count", g.optJSONArray("members")==null ? 0 : g.getJSONArray("members").length());
		if(fields.contains("counters"))
			out.put("counters", new JSONObject().put("photos", owned(s, "photos", -gid)).put("albums", owned(s, "albums", -gid))
				.put("audios", owned(s, "audio", -gid)).put("videos", owned(s, "videos", -gid))
				.put("topics", owned(s, "topics", -gid)).put("docs", owned(s, "docs", -gid)));
		return out;
	}

	static List<Integer> friends(State s, int uid) throws JSONException {
		List<Integer> r=new ArrayList<Integer>();
		JSONArray pairs=s.list("friends");
		for(int i=0;i<pairs.length();i++){
			JSONArray p=pairs.getJSONArray(i);
			if(p.getInt(0)==uid)
				r.add(p.getInt(1));
			if(p.getInt(1)==uid)
				r.add(p.getInt(0));
		}
		return r;
	}

	static int owned(State s, String section, int owner){
		int n=0;
		for(JSONObject o:s.all(section))
			if(o.optInt("owner_id")==owner)
				n++;
		return n;
	}

	/** The records of a section whose tags name the user (photos: {uid}, videos: uids). */
	static List<JSONObject> taggedIn(State s, String section, int uid) throws JSONException {
		List<JSONObject> r=new ArrayList<JSONObject>();
		for(JSONObject o:s.all(section)){
			JSONArray tags=o.optJSONArray("tags");
			for(int i=0;tags!=null && i<tags.length();i++)
				if(tags.get(i) instanceof JSONObject ? tags.getJSONObject(i).optInt("uid")==uid : tags.optInt(i)==uid){
					r.add(o);
					break;
				}
		}
		return r;
	}

	static int tagged(State s, String section, int uid) throws JSONException {
		return taggedIn(s, section, uid).size();
	}

	/** The record of section with that owner and id; error 100 when there is none. */
	static JSONObject item(State s, String section, String key, int owner, int id){
		for(JSONObject o:s.all(section))
			if(o.optInt("owner_id")==owner && o.optInt(key)==id)
				return o;
		throw Call.missing(key);
	}

	/** The records of section that a param "<owner>_<id>,..." names (more parts, e.g. a key, are passed over); error 100 for a malformed one. */
	static List<JSONObject> items(Call c, String param, String section, String key){
		List<JSONObject> r=new ArrayList<JSONObject>();
		for(String id:c.words(param)){
			String[] oi=id.split("_");
			try{
				r.add(item(c.state, section, key, Integer.parseInt(oi[0]), Integer.parseInt(oi[1])));
			}catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
				throw Call.missing(param);
			}
		}
		return r;
	}

	/** {count, user_likes} of a record's likes. */
	static JSONObject likes(JSONObject rec, int me) throws JSONException {
		JSONArray l=rec.optJSONArray("likes");
		return new JSONObject().put("count", l==null ? 0 : l.length()).put("user_likes", has(l, me) ? 1 : 0);
	}

	static boolean liked(JSONObject rec, int me){
		return has(rec.optJSONArray("likes"), me);
	}

	/** The records of a section that the user likes, newest first (the fave.get* lists). */
	static List<JSONObject> faves(State s, String section, int me){
		List<JSONObject> r=new ArrayList<JSONObject>();
		for(JSONObject o:newestFirst(s.all(section)))
			if(liked(o, me))
				r.add(o);
		return r;
	}

	static boolean has(JSONArray a, int id){
		for(int i=0;a!=null && i<a.length();i++)
			if(a.optInt(i)==id)
				return true;
		return false;
	}

	static void remove(JSONArray a, JSONObject rec){
		for(int i=0;i<a.length();i++)
			if(a.opt(i)==rec){
				a.remove(i);
				return;
			}
	}

	/** Newest first, by "date" or, for photos, "created"; in the same second, by id (posts' "id", "pid", "vid"). */
	static List<JSONObject> newestFirst(Collection<JSONObject> recs){
		List<JSONObject> r=new ArrayList<JSONObject>(recs);
		r.sort(Comparator.comparingInt((JSONObject o) -> o.has("date") ? o.optInt("date") : o.optInt("created"))
			.thenComparingInt(o -> o.optInt("id", o.optInt("pid", o.optInt("vid")))).reversed());
		return r;
	}
}
