package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * groups.* of the stub server (stubs/). A group is a record of the "groups" section with its
 * admins, members and invites [{uid, invited_by}]; requests to join a closed group are the
 * records {gid, uid} of "group_requests"; "hidden_groups" lists the users who keep their list of
 * groups private.
 */
class GroupsMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {uid (default: the caller), extended} -> [count, groups...]; error 260 when another
		// user's list is private
		s.method("groups.get", c -> {
			int me=c.uid(), uid=c.has("uid") ? c.integer("uid") : me;
			if(uid!=me && contains(c.state.list("hidden_groups"), uid))
				throw new ApiError(260, "Access to the groups list is denied due to the user's privacy settings");
			List<JSONObject> r=new ArrayList<JSONObject>();
			for(JSONObject g:c.state.all("groups"))
				if(contains(g.optJSONArray("members"), uid))
					r.add(group(c.state, g, me));
			return FriendsMethods.page(c, r);
		});
		// {gid or gids "1,2"} -> [groups]
		s.method("groups.getById", c -> {
			JSONArray r=new JSONArray();
			for(int gid:c.ints(c.has("gids") ? "gids" : "gid")){
				JSONObject g=c.state.find("groups", "gid", gid);
				if(g!=null)
					r.put(WallMethods.groupFields(c.state, g, c.user, c.words("fields"), group(c.state, g, c.user)));
			}
			return r;
		});
		// -> [count, groups the caller is invited to, each with invited_by...]
		s.method("groups.getInvites", c -> {
			int me=c.uid();
			List<JSONObject> r=new ArrayList<JSONObject>();
			for(JSONObject g:c.state.all("groups")){
				int i=invite(g, me);
				if(i>=0)
					r.add(group(c.state, g, me).put("invited_by", g.getJSONArray("invites").getJSONObject(i).getInt("invited_by")));
			}
			return FriendsMethods.page(c, r);
		});
		// {gid, offset, count} -> {count, users: [uids]}
		s.method("groups.getMembers", c -> {
			return FriendsMethods.users(c, FriendsMethods.ids(get(c).optJSONArray("members")));
		});
		// {gid}: joins; an invitation is accepted; to a closed group without one, a request is sent
		s.method("groups.join", c -> {
			int me=c.uid();
			JSONObject g=get(c);
			if(contains(g.optJSONArray("members"), me))
				return 1;
			int i=invite(g, me);
			if(i>=0)
				g.getJSONArray("invites").remove(i);
			else if(g.optInt("is_closed")>0){
				if(request(c.state, g.getInt("gid"), me)<0)
					c.state.list("group_requests").put(new JSONObject().put("gid", g.getInt("gid")).put("uid", me));
				return 1;
			}
			if(!g.has("members"))
				g.put("members", new JSONArray());
			g.getJSONArray("members").put(me);
			return 1;
		});
		// {gid}: leaves, declines the invitation or withdraws the request to join
		s.method("groups.leave", c -> {
			int me=c.uid();
			JSONObject g=get(c);
			int i=invite(g, me), r=request(c.state, g.getInt("gid"), me);
			if(remove(g.optJSONArray("members"), me))
				remove(g.optJSONArray("admins"), me);
			else if(i>=0)
				g.getJSONArray("invites").remove(i);
			else if(r>=0)
				c.state.list("group_requests").remove(r);
			else
				throw Call.missing("gid");
			return 1;
		});
		// {q, offset, count} -> [count, groups whose name holds q...]
		s.method("groups.search", c -> {
			String q=c.str("q").toLowerCase();
			List<JSONObject> r=new ArrayList<JSONObject>();
			for(JSONObject g:c.state.all("groups"))
				if(g.getString("name").toLowerCase().contains(q))
					r.add(group(c.state, g, c.user));
			return FriendsMethods.page(c, r);
		});
	}

	/** A group for an answer, with is_admin and is_member of that user. */
	static JSONObject group(State s, JSONObject g, int me) throws JSONException {
		return s.shape(g).put("is_admin", contains(g.optJSONArray("admins"), me) ? 1 : 0).put("is_member", contains(g.optJSONArray("members"), me) ? 1 : 0);
	}

	static JSONObject get(Call c){
		JSONObject g=c.state.find("groups", "gid", c.integer("gid"));
		if(g==null)
			throw Call.missing("gid");
		return g;
	}

	/** The index of the user's invitation in the group's invites, -1 for none. */
	static int invite(JSONObject g, int uid){
		JSONArray a=g.optJSONArray("invites");
		for(int i=0;a!=null && i<a.length();i++)
			if(a.optJSONObject(i).optInt("uid")==uid)
				return i;
		return -1;
	}

	static int request(State s, int gid, int uid){
		List<JSONObject> a=s.all("group_requests");
		for(int i=0;i<a.size();i++)
			if(a.get(i).optInt("gid")==gid && a.get(i).optInt("uid")==uid)
				return i;
		return -1;
	}

	static boolean contains(JSONArray a, int v){
		for(int i=0;a!=null && i<a.length();i++)
			if(a.optInt(i)==v)
				return true;
		return false;
	}

	static boolean remove(JSONArray a, int v){
		for(int i=0;a!=null && i<a.length();i++)
			if(a.optInt(i)==v){
				a.remove(i);
				return true;
			}
		return false;
	}
}
