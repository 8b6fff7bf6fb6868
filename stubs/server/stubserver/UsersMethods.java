package stubserver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users of the stub server (stubs/): users.get (also called getProfiles) and getCounters.
 * A user is a record of the "users" section; its keys are the API's profile fields.
 */
class UsersMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {uids (default: the caller), fields} -> [{uid, first_name, last_name, <fields>...}]
		ApiServer.Method get=c -> {
			Set<Integer> uids=new LinkedHashSet<Integer>(c.has("uids") ? c.ints("uids") : List.of(c.uid()));
			JSONArray r=new JSONArray();
			for(int uid:uids){
				JSONObject u=c.state.user(uid);
				if(u!=null)
					r.put(WallMethods.profileFields(c.state, u, c.user, c.words("fields"), profile(u, c.words("fields"))));
			}
			return r;
		};
		s.method("users.get", get);
		s.method("getProfiles", get);
		// the caller's counters, each left out when 0: messages (unread incoming), friends
		// (requests to the caller), groups (invitations), notifications (those of notifications.get
		// dated after notifications.markAsViewed)
		s.method("getCounters", c -> {
			int me=c.uid(), messages=0, friends=0, groups=0, notifications=0;
			for(JSONObject m:c.state.all("messages"))
				if(m.optInt("from_id")!=me && m.optInt("read_state")==0 && MessagesMethods.visible(c.state, m, me))
					messages++;
			for(JSONObject f:c.state.all("friend_requests"))
				if(f.optInt("to")==me)
					friends++;
			for(JSONObject g:c.state.all("groups"))
				for(int i=0;g.has("invites") && i<g.getJSONArray("invites").length();i++)
					if(g.getJSONArray("invites").getJSONObject(i).optInt("uid")==me)
						groups++;
			JSONObject viewed=c.state.find("notifications_viewed", "uid", me);
			JSONArray items=((JSONObject)s.call("notifications.get", Map.of("count", "1000"), me)).getJSONArray("items");
			for(int i=0;i<items.length();i++)
				if(items.getJSONObject(i).getInt("date")>(viewed==null ? 0 : viewed.getInt("date")))
					notifications++;
			JSONObject r=new JSONObject();
			if(notifications>0)
				r.put("notifications", notifications);
			if(messages>0)
				r.put("messages", messages);
			if(friends>0)
				r.put("friends", friends);
			if(groups>0)
				r.put("groups", groups);
			return r;
		});
	}

	/** uid, first_name, last_name and each asked field the user has ("online" always, 0 or 1). */
	static JSONObject profile(JSONObject u, List<String> fields) throws JSONException {
		JSONObject r=new JSONObject().put("uid", u.getInt("uid")).put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"));
		for(String f:fields){
			if("online".equals(f))
				r.put(f, u.optInt(f));
			else if(u.has(f) && !State.PRIVATE.contains(f))
				r.put(f, u.get(f));
		}
		return r;
	}
}
