package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The long poll of the stub server (stubs/): what changes in the state (e.g. a message sent with
 * messages.send, ChatMethods) reaches the users it concerns.
 *
 * messages.getLongPollServer -> {key, server: "127.0.0.1:<port>/im", ts}; then
 * GET http://<server>?act=a_check&key=<key>&ts=<ts>&wait=<seconds> answers {ts, updates: [...]}
 * as soon as there is something for the key's user after ts, or empty after wait seconds;
 * {failed: 2} for an unknown key. The updates are found by comparing the state with what was
 * last seen, so any method's change shows up:
 *   [4, mid, flags, peer, date, subject, text, {from, attach<n>_type, fwd, geo}]  a new message;
 *      flags 1 = unread, 2 = out; peer is the other user or 2000000000+chat_id; from is the
 *      sender in a chat
 *   [3, mid, 1, peer]      the message's unread flag is reset: it was read
 *   [8, -uid, 0] / [9, -uid, 0]   a friend came online / went offline
 *   [51, chat_id, 0]       a chat's title changed
 *   [70, call_id, from_id] an incoming call (VoipMethods.ring)
 *   [80]                   the user's counters (getCounters) changed
 */
class LongPollMethods implements ApiServer.Family {

	public void register(ApiServer s){
		Watcher w=new Watcher(s);
		// -> {key, server, ts}
		s.method("messages.getLongPollServer", c -> {
			int uid=c.uid();
			String key=Long.toHexString(c.state.random.nextLong());
			w.keys.put(key, uid);
			w.scan();
			w.counters.putIfAbsent(uid, w.counters(uid));
			return new JSONObject().put("key", key).put("server", c.state.base.replaceFirst("^http://", "")+"/im").put("ts", w.events.size());
		});
		s.route("/im", ex -> ApiServer.handle(ex, () -> {
			Map<String, String> p=ApiServer.params(ex);
			synchronized(s.state){
				Integer uid=w.keys.get(p.get("key"));
				if(uid==null || !"a_check".equals(p.get("act")))
					return new ApiServer.Reply(200, new JSONObject().put("failed", 2));
				int ts=Integer.parseInt(p.getOrDefault("ts", "0"));
				long end=System.currentTimeMillis()+1000L*Integer.parseInt(p.getOrDefault("wait", "25"));
				while(true){
					w.scan();
					JSONArray updates=new JSONArray();
					for(int i=ts;i<w.events.size();i++)
						if(w.events.get(i).uid==uid)
							updates.put(w.events.get(i).update);
					for(JSONObject call:VoipMethods.ring(s.state, uid))
						updates.put(new JSONArray().put(70).put(call.getInt("call_id")).put(call.getInt("from_id")));
					long left=end-System.currentTimeMillis();
					if(updates.length()>0 || left<=0)
						return new ApiServer.Reply(200, new JSONObject().put("ts", w.events.size()).put("updates", updates));
					s.state.wait(Math.min(250, left));
				}
			}
		}));
	}

	/** One update for one user; its ts is its index in the log + 1. */
	static class Event {
		final int uid;
		final JSONArray update;

		Event(int uid, JSONArray update){
			this.uid=uid;
			this.update=update;
		}
	}

	/** What the users were last seen to have; scan() logs what changed since. Runs under the state's lock. */
	static class Watcher {
		final State state;
		final ApiServer server;
		final Map<String, Integer> keys=new HashMap<String, Integer>();
		final List<Event> events=new ArrayList<Event>();
		final Map<Integer, Integer> read=new HashMap<Integer, Integer>(), online=new HashMap<Integer, Integer>();
		final Map<Integer, String> titles=new HashMap<Integer, String>(), counters=new HashMap<Integer, String>();
		int lastMid;

		Watcher(ApiServer s){
			server=s;
			state=s.state;
			try{
				scan();
			}catch(JSONException e){
				throw new IllegalStateException(e);
			}
			events.clear();
		}

		void scan() throws JSONException {
			int maxMid=lastMid;
			for(JSONObject m:state.all("messages")){
				int mid=m.getInt("mid"), rs=m.optInt("read_state");
				Integer was=read.put(mid, rs);
				if(mid>lastMid){
					maxMid=Math.max(maxMid, mid);
					for(int uid:sides(m))
						log(uid, new JSONArray().put(4).put(mid).put((rs==0 ? 1 : 0)|(m.getInt("from_id")==uid ? 2 : 0))
							.put(MessagesMethods.peer(m, uid)).put(m.getInt("date")).put("").put(m.optString("body")).put(extra(m)));
				}else if(was!=null && was==0 && rs!=0){
					for(int uid:sides(m))
						log(uid, new JSONArray().put(3).put(mid).put(1).put(MessagesMethods.peer(m, uid)));
				}
			}
			lastMid=maxMid;
			for(JSONObject u:state.all("users")){
				int uid=u.getInt("uid"), on=u.optInt("online");
				Integer was=online.put(uid, on);
				if(was!=null && was!=on)
					for(int f:friends(uid))
						log(f, new JSONArray().put(on!=0 ? 8 : 9).put(-uid).put(0));
			}
			for(JSONObject chat:state.all("chats")){
				String was=titles.put(chat.getInt("chat_id"), chat.optString("title"));
				if(was!=null && !was.equals(chat.optString("title")))
					for(int i=0;i<chat.getJSONArray("users").length();i++)
						log(chat.getJSONArray("users").getJSONObject(i).getInt("uid"), new JSONArray().put(51).put(chat.getInt("chat_id")).put(0));
			}
			for(Map.Entry<Integer, String> e:counters.entrySet()){
				String now=counters(e.getKey());
				if(!now.equals(e.getValue())){
					e.setValue(now);
					log(e.getKey(), new JSONArray().put(80));
				}
			}
		}

		String counters(int uid) throws JSONException {
			return String.valueOf(server.call("getCounters", new HashMap<String, String>(), uid));
		}

		void log(int uid, JSONArray update){
			events.add(new Event(uid, update));
		}

		/** The users a message is seen by. */
		List<Integer> sides(JSONObject m) throws JSONException {
			List<Integer> r=new ArrayList<Integer>();
			if(m.has("chat_id")){
				JSONObject chat=state.find("chats", "chat_id", m.getInt("chat_id"));
				for(int i=0;chat!=null && i<chat.getJSONArray("users").length();i++)
					r.add(chat.getJSONArray("users").getJSONObject(i).getInt("uid"));
			}else{
				r.add(m.getInt("from_id"));
				if(m.getInt("to_id")!=m.getInt("from_id"))
					r.add(m.getInt("to_id"));
			}
			return r;
		}

		List<Integer> friends(int uid){
			List<Integer> r=new ArrayList<Integer>();
			JSONArray pairs=state.list("friends");
			for(int i=0;i<pairs.length();i++){
				JSONArray f=pairs.optJSONArray(i);
				if(f!=null && f.optInt(0)==uid)
					r.add(f.optInt(1));
				if(f!=null && f.optInt(1)==uid)
					r.add(f.optInt(0));
			}
			return r;
		}

		/** The update's last field: the sender in a chat and what the message carries. */
		static JSONObject extra(JSONObject m) throws JSONException {
			JSONObject x=new JSONObject();
			if(m.has("chat_id"))
				x.put("from", String.valueOf(m.getInt("from_id")));
			JSONArray att=m.optJSONArray("attachments");
			for(int i=0;att!=null && i<att.length();i++){
				Object a=att.get(i);
				java.util.regex.Matcher r=State.REF.matcher(String.valueOf(a));
				x.put("attach"+(i+1)+"_type", a instanceof JSONObject ? ((JSONObject)a).optString("type") : r.matches() ? r.group(1) : "");
			}
			if(m.optJSONArray("fwd_messages")!=null)
				x.put("fwd", String.valueOf(m.getJSONArray("fwd_messages").join(",")));
			if(m.has("geo"))
				x.put("geo", "1");
			return x;
		}
	}
}
