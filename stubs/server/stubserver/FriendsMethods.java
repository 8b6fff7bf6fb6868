package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Friends and other lists of users in the stub server (stubs/): friends.*, subscriptions.getFollowers,
 * fave.getUsers, users.search. Friends are the pairs of the "friends" section, requests the
 * records {from, to, message} of "friend_requests" (a user's followers are those who asked them),
 * bookmarked users the pairs [uid, bookmarked uid] of "fave_users", mobile numbers the records
 * {uid, phone} of "phones".
 */
class FriendsMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {uid (default: the caller), fields, order} -> [profiles]; order "hints": the friends the
		// user exchanged most messages with first
		s.method("friends.get", c -> {
			int uid=c.has("uid") ? c.integer("uid") : c.uid();
			List<Integer> ids=friends(c.state, uid);
			if("hints".equals(c.str("order", "")))
				ids.sort(Comparator.comparingInt(f -> -messagesBetween(c.state, uid, f)));
			return profiles(c.state, ids, c.words("fields"));
		});
		// {target_uid} -> [uids of the friends the caller and that user share]
		s.method("friends.getMutual", c -> {
			List<Integer> ids=friends(c.state, c.uid());
			ids.retainAll(friends(c.state, c.integer("target_uid")));
			return new JSONArray(ids);
		});
		// {uid, text} -> 1 request sent, 2 the user's own request accepted (or already friends),
		// 4 request already sent; error 176 when the user takes no requests ("friend_requests":
		// "none" in their record)
		s.method("friends.add", c -> {
			int me=c.uid(), uid=c.integer("uid");
			if(c.state.user(uid)==null)
				throw Call.missing("uid");
			if(friends(c.state, me).contains(uid))
				return 2;
			if(request(c.state, me, uid)>=0)
				return 4;
			if(removeRequest(c.state, uid, me)){
				c.state.list("friends").put(new JSONArray().put(me).put(uid));
				return 2;
			}
			if("none".equals(c.state.user(uid).optString("friend_requests")))
				throw new ApiError(176, "This user does not accept friend requests");
			c.state.list("friend_requests").put(new JSONObject().put("from", me).put("to", uid).put("message", c.str("text", "")));
			return 1;
		});
		// {uid} -> 1 friend removed, 2 own request withdrawn, 3 the user's request declined
		s.method("friends.delete", c -> {
			int me=c.uid(), uid=c.integer("uid");
			JSONArray f=c.state.list("friends");
			for(int i=0;i<f.length();i++){
				JSONArray p=f.optJSONArray(i);
				if(p!=null && (p.optInt(0)==me && p.optInt(1)==uid || p.optInt(0)==uid && p.optInt(1)==me)){
					f.remove(i);
					return 1;
				}
			}
			if(removeRequest(c.state, me, uid))
				return 2;
			if(removeRequest(c.state, uid, me))
				return 3;
			throw Call.missing("uid");
		});
		// {phones: "n1,n2", fields} -> [profiles of the users with those numbers who are neither
		// the caller nor their friends]; numbers match on their last 10 digits
		s.method("friends.getByPhones", c -> {
			int me=c.uid();
			List<String> wanted=new ArrayList<String>();
			for(String p:c.words("phones"))
				wanted.add(digits(p));
			List<Integer> ids=new ArrayList<Integer>();
			for(JSONObject p:c.state.all("phones"))
				if(wanted.contains(digits(p.getString("phone"))) && p.getInt("uid")!=me && !friends(c.state, me).contains(p.getInt("uid")))
					ids.add(p.getInt("uid"));
			return profiles(c.state, ids, c.words("fields"));
		});
		// {uid, offset, count} -> {count, users: [uids]}
		s.method("subscriptions.getFollowers", c -> {
			int uid=c.has("uid") ? c.integer("uid") : c.uid();
			List<Integer> ids=new ArrayList<Integer>();
			for(JSONObject r:c.state.all("friend_requests"))
				if(r.getInt("to")==uid)
					ids.add(r.getInt("from"));
			return users(c, ids);
		});
		// {offset, count} -> [count, {uid, first_name, last_name}...]
		s.method("fave.getUsers", c -> {
			List<JSONObject> r=new ArrayList<JSONObject>();
			for(int uid:pairs(c.state, "fave_users", c.uid(), false))
				r.add(UsersMethods.profile(c.state.user(uid), List.of()));
			return page(c, r);
		});
		// {q, offset, count, fields} -> [count, profiles of the users whose name holds q...]
		s.method("users.search", c -> {
			String q=c.str("q").toLowerCase();
			List<JSONObject> r=new ArrayList<JSONObject>();
			for(JSONObject u:c.state.all("users"))
				if((u.getString("first_name")+" "+u.getString("last_name")).toLowerCase().contains(q) || (u.getString("last_name")+" "+u.getString("first_name")).toLowerCase().contains(q))
					r.add(UsersMethods.profile(u, c.words("fields")));
			return page(c, r);
		});
	}

	/** The friends of a user. */
	static List<Integer> friends(State s, int uid){
		return pairs(s, "friends", uid, true);
	}

	/** b of each pair [a, b] of a section where a is uid, and with both a of each pair where b is. */
	static List<Integer> pairs(State s, String section, int uid, boolean both){
		List<Integer> r=new ArrayList<Integer>();
		JSONArray a=s.list(section);
		for(int i=0;i<a.length();i++){
			JSONArray p=a.optJSONArray(i);
			if(p!=null && p.optInt(0)==uid)
				r.add(p.optInt(1));
			else if(p!=null && p.optInt(1)==uid && both)
				r.add(p.optInt(0));
		}
		return r;
	}

	/** The index of the request from one user to another in "friend_requests", -1 for none. */
	static int request(State s, int from, int to){
		JSONArray a=s.list("friend_requests");
		for(int i=0;i<a.length();i++)
			if(a.optJSONObject(i)!=null && a.optJSONObject(i).optInt("from")==from && a.optJSONObject(i).optInt("to")==to)
				return i;
		return -1;
	}

	static boolean removeRequest(State s, int from, int to){
		int i=request(s, from, to);
		if(i>=0)
			s.list("friend_requests").remove(i);
		return i>=0;
	}

	static int messagesBetween(State s, int a, int b){
		int n=0;
		for(JSONObject m:s.all("messages"))
			if(!m.has("chat_id") && (m.optInt("from_id")==a && m.optInt("to_id")==b || m.optInt("from_id")==b && m.optInt("to_id")==a))
				n++;
		return n;
	}

	static String digits(String phone){
		String d=phone.replaceAll("\\D", "");
		return d.length()>10 ? d.substring(d.length()-10) : d;
	}

	/** The profiles of these users, in their order; unknown ids are left out. */
	static JSONArray profiles(State s, Collection<Integer> ids, List<String> fields) throws JSONException {
		JSONArray r=new JSONArray();
		for(int uid:ids)
			if(s.user(uid)!=null)
				r.put(UsersMethods.profile(s.user(uid), fields));
		return r;
	}

	/** [total, items offset..offset+count] */
	static JSONArray page(Call c, List<?> items){
		int offset=Math.max(0, c.integer("offset", 0)), count=Math.max(0, c.integer("count", 100));
		JSONArray r=new JSONArray().put(items.size());
		for(int i=offset;i<items.size() && i<offset+count;i++)
			r.put(items.get(i));
		return r;
	}

	/** The ints of a JSON array (none for null). */
	static List<Integer> ids(JSONArray a){
		List<Integer> r=new ArrayList<Integer>();
		for(int i=0;a!=null && i<a.length();i++)
			r.add(a.optInt(i));
		return r;
	}

	/** {count, users: [uids offset..offset+count]} */
	static JSONObject users(Call c, List<Integer> ids) throws JSONException {
		JSONArray p=page(c, ids);
		p.remove(0);
		return new JSONObject().put("count", ids.size()).put("users", p);
	}
}
