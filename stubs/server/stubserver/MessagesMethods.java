package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * messages.* of the stub server (stubs/). A message is a record of the "messages" section:
 * {mid, from_id, to_id (a user dialog) or chat_id (a group chat), date, body, read_state,
 * attachments: [references], fwd_messages: [mids], geo: {type, coordinates: "lat lon"}}.
 * A chat is a record of "chats": {chat_id, title, admin_id, users: [{uid, invited_by}]}.
 * Peers are user ids, or 2000000000+chat_id for a chat. Lists come newest first, with the total
 * count at index 0.
 */
class MessagesMethods implements ApiServer.Family {

	static final int CHAT=2000000000;

	public void register(ApiServer s){
		// {offset, count} -> [total, the newest message of each dialog...]
		s.method("messages.getDialogs", c -> {
			int me=c.uid();
			Map<Integer, JSONObject> last=new LinkedHashMap<Integer, JSONObject>();
			for(JSONObject m:newestFirst(c.state, me))
				last.putIfAbsent(peer(m, me), m);
			return page(c, new ArrayList<JSONObject>(last.values()), me, true);
		});
		// {q, offset, count} -> [total, messages whose text holds q...] in the dialogs' shape
		s.method("messages.search", c -> {
			int me=c.uid();
			String q=c.str("q").toLowerCase();
			List<JSONObject> found=new ArrayList<JSONObject>();
			for(JSONObject m:newestFirst(c.state, me))
				if(m.optString("body").toLowerCase().contains(q))
					found.add(m);
			return page(c, found, me, true);
		});
		// {uid (a user or 2000000000+chat_id) or chat_id, offset, count} -> [total, messages...]
		s.method("messages.getHistory", c -> {
			int me=c.uid();
			int peer=c.has("chat_id") ? CHAT+c.integer("chat_id") : c.integer("uid");
			List<JSONObject> ms=new ArrayList<JSONObject>();
			for(JSONObject m:newestFirst(c.state, me))
				if(peer(m, me)==peer)
					ms.add(m);
			return page(c, ms, me, false);
		});
		// {mid or mids "1,2"} -> [count, messages...]
		s.method("messages.getById", c -> {
			int me=c.uid();
			JSONArray r=new JSONArray().put(0);
			for(int mid:c.ints(c.has("mids") ? "mids" : "mid")){
				JSONObject m=c.state.find("messages", "mid", mid);
				if(m!=null && visible(c.state, m, me))
					r.put(message(c.state, m, me));
			}
			return r.put(0, r.length()-1);
		});
		// {chat_id, fields} -> {chat_id, title, admin_id, users: [{<profile fields>, invited_by}]}
		s.method("messages.getChat", c -> {
			int me=c.uid();
			JSONObject chat=c.state.find("chats", "chat_id", c.integer("chat_id"));
			if(chat==null || !member(chat, me))
				throw Call.missing("chat_id");
			JSONArray users=new JSONArray();
			for(int i=0;i<chat.getJSONArray("users").length();i++){
				JSONObject cu=chat.getJSONArray("users").getJSONObject(i);
				JSONObject u=c.state.user(cu.getInt("uid"));
				if(u!=null)
					users.put(UsersMethods.profile(u, c.words("fields")).put("invited_by", cu.optInt("invited_by")));
			}
			return new JSONObject().put("chat_id", chat.getInt("chat_id")).put("title", chat.getString("title"))
				.put("admin_id", chat.getInt("admin_id")).put("users", users);
		});
	}

	/** [total, items offset..offset+count] in the dialog or the message shape. */
	static JSONArray page(Call c, List<JSONObject> ms, int me, boolean dialogs) throws JSONException {
		int offset=Math.max(0, c.integer("offset", 0)), count=Math.max(0, c.integer("count", 20));
		JSONArray r=new JSONArray().put(ms.size());
		for(int i=offset;i<ms.size() && i<offset+count;i++)
			r.put(dialogs ? dialog(c.state, ms.get(i), me) : message(c.state, ms.get(i), me));
		return r;
	}

	/** The messages that user sees, newest first. */
	static List<JSONObject> newestFirst(State s, int me){
		List<JSONObject> r=new ArrayList<JSONObject>();
		for(JSONObject m:s.all("messages"))
			if(visible(s, m, me))
				r.add(m);
		r.sort(Comparator.comparingInt((JSONObject m) -> m.optInt("date")).thenComparingInt(m -> m.optInt("mid")).reversed());
		return r;
	}

	static boolean visible(State s, JSONObject m, int me){
		if(m.has("chat_id")){
			JSONObject chat=s.find("chats", "chat_id", m.optInt("chat_id"));
			return chat!=null && member(chat, me);
		}
		return m.optInt("from_id")==me || m.optInt("to_id")==me;
	}

	static boolean member(JSONObject chat, int uid){
		JSONArray users=chat.optJSONArray("users");
		for(int i=0;users!=null && i<users.length();i++)
			if(users.optJSONObject(i).optInt("uid")==uid)
				return true;
		return false;
	}

	/** The dialog a message belongs to, seen by that user. */
	static int peer(JSONObject m, int me){
		if(m.has("chat_id"))
			return CHAT+m.optInt("chat_id");
		return m.optInt("from_id")==me ? m.optInt("to_id") : m.optInt("from_id");
	}

	/**
	 * A message as history and getById give it: {mid, uid (the other user, or the sender in a
	 * chat), from_id, date, out, read_state, body, chat_id, attachments, fwd_messages, geo}.
	 */
	static JSONObject message(State s, JSONObject m, int me) throws JSONException {
		JSONObject r=new JSONObject().put("mid", m.getInt("mid"))
			.put("uid", m.has("chat_id") ? m.getInt("from_id") : peer(m, me)).put("from_id", m.getInt("from_id"))
			.put("date", m.getInt("date")).put("out", m.getInt("from_id")==me ? 1 : 0)
			.put("read_state", m.optInt("read_state")).put("body", m.optString("body"));
		if(m.has("chat_id"))
			r.put("chat_id", m.getInt("chat_id"));
		content(s, m, r);
		return r;
	}

	/** A message as the dialog list gives it: a chat's adds title, chat_active (the other members) and admin_id. */
	static JSONObject dialog(State s, JSONObject m, int me) throws JSONException {
		JSONObject r=message(s, m, me).put("title", "");
		JSONObject chat=m.has("chat_id") ? s.find("chats", "chat_id", m.getInt("chat_id")) : null;
		if(chat!=null){
			JSONArray active=new JSONArray();
			for(int i=0;i<chat.getJSONArray("users").length();i++){
				int uid=chat.getJSONArray("users").getJSONObject(i).getInt("uid");
				if(uid!=me)
					active.put(uid);
			}
			r.put("title", chat.getString("title")).put("chat_active", active).put("admin_id", chat.getInt("admin_id"));
		}
		return r;
	}

	/** attachments, fwd_messages (each {uid, date, body} plus its own content) and geo, when present. */
	static void content(State s, JSONObject m, JSONObject r) throws JSONException {
		if(m.optJSONArray("attachments")!=null && m.getJSONArray("attachments").length()>0)
			r.put("attachments", s.attachments(m.getJSONArray("attachments")));
		JSONArray fwd=m.optJSONArray("fwd_messages");
		if(fwd!=null && fwd.length()>0){
			JSONArray f=new JSONArray();
			for(int i=0;i<fwd.length();i++){
				JSONObject fm=s.find("messages", "mid", fwd.getInt(i));
				if(fm!=null){
					JSONObject o=new JSONObject().put("uid", fm.getInt("from_id")).put("date", fm.getInt("date")).put("body", fm.optString("body"));
					content(s, fm, o);
					f.put(o);
				}
			}
			r.put("fwd_messages", f);
		}
		if(m.has("geo"))
			r.put("geo", m.get("geo"));
	}
}
