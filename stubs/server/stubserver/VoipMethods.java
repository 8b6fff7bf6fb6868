package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * voip.* of the stub server (stubs/): the calls' signalling. A call is a record of the "calls"
 * section: {call_id, from_id (the caller), to_id, from_stream and to_stream (the RTMP streams
 * each side publishes), received, replied, ended, from_events and to_events (what each side's
 * voip.ping has still to get)}. The media go through an RtmpServer that the first voip.init or
 * voip.reply starts on this server's own host (127.0.0.1) and ApiServer.stop() stops; each
 * connect key it hands out is let in there.
 */
class VoipMethods implements ApiServer.Family {

	public void register(ApiServer s){
		RtmpServer[] media={null};
		s.onStop(() -> {
			if(media[0]!=null)
				media[0].stop();
		});
		// -> {server: "<host>:<port>", param1: "u<uid>", param2: key}, connect's params
		s.method("voip.init", c -> {
			int uid=c.uid();
			return new JSONObject().put("server", server(media, c)).put("param1", "u"+uid).put("param2", key(media, c, uid));
		});
		// {uid} -> {call_id, stream}: calls uid, stream is the one the caller publishes
		s.method("voip.start", c -> {
			int uid=c.uid(), to=c.integer("uid");
			if(c.state.user(to)==null || to==uid)
				throw new ApiError(113, "Invalid user id");
			int id=c.state.nextId("calls", "call_id");
			JSONObject call=new JSONObject().put("call_id", id).put("from_id", uid).put("to_id", to)
				.put("from_stream", "call"+id+"_"+uid).put("to_stream", "call"+id+"_"+to)
				.put("from_events", new JSONArray()).put("to_events", new JSONArray());
			c.state.list("calls").put(call);
			// wakes a long poll waiting on the state
			c.state.notifyAll();
			return new JSONObject().put("call_id", id).put("stream", call.getString("from_stream"));
		});
		// {call_id} -> the events for the caller's side since its last ping
		s.method("voip.ping", c -> {
			JSONObject call=call(c, false);
			String side=c.uid()==call.getInt("from_id") ? "from_events" : "to_events";
			JSONArray r=call.getJSONArray(side);
			call.put(side, new JSONArray());
			return r;
		});
		// {call_id, from_id} by the callee -> {server, up_stream, down_stream, params}
		s.method("voip.reply", c -> {
			JSONObject call=call(c, true);
			int uid=c.uid();
			if(uid!=call.getInt("to_id"))
				throw new ApiError(15, "Access denied: not the callee");
			if(call.optBoolean("ended"))
				throw new ApiError(100, "The call has ended");
			if(!call.optBoolean("received"))
				received(call);
			call.put("replied", true);
			event(call, "from_events", new JSONObject().put("type", "reply").put("stream", call.getString("to_stream")));
			return new JSONObject().put("server", server(media, c)).put("up_stream", call.getString("to_stream"))
				.put("down_stream", call.getString("from_stream")).put("params", key(media, c, uid));
		});
		// {call_id, from_id, video: 0|1}: the other side's ping gets {type: "camera", enabled}
		s.method("voip.setDevices", c -> {
			JSONObject call=call(c, true);
			event(call, other(c, call), new JSONObject().put("type", "camera").put("enabled", c.integer("video")==1 ? 1 : 0));
			return 1;
		});
		// {call_id, from_id, reason}: the other side's ping gets {type: "hangup"}, once
		s.method("voip.hangup", c -> {
			JSONObject call=call(c, true);
			if(!call.optBoolean("ended")){
				call.put("ended", true);
				event(call, other(c, call), new JSONObject().put("type", "hangup"));
				c.state.notifyAll();
			}
			return 1;
		});
	}

	/**
	 * For the long poll: the calls to uid that it has not been told of yet, each {call_id, from_id},
	 * now marked received (the caller's ping gets {type: "received"}).
	 */
	static List<JSONObject> ring(State state, int uid) throws JSONException {
		List<JSONObject> r=new ArrayList<JSONObject>();
		for(JSONObject call:state.all("calls"))
			if(call.getInt("to_id")==uid && !call.optBoolean("received") && !call.optBoolean("ended")){
				received(call);
				r.add(new JSONObject().put("call_id", call.getInt("call_id")).put("from_id", call.getInt("from_id")));
			}
		return r;
	}

	static void received(JSONObject call) throws JSONException {
		call.put("received", true);
		event(call, "from_events", new JSONObject().put("type", "received"));
	}

	static void event(JSONObject call, String side, JSONObject e) throws JSONException {
		call.getJSONArray(side).put(e);
	}

	/** The call of call_id (and from_id, the caller, when given) that the user is a side of. */
	static JSONObject call(Call c, boolean withFrom) throws JSONException {
		JSONObject call=c.state.find("calls", "call_id", c.integer("call_id"));
		int uid=c.uid();
		if(call==null || withFrom && c.integer("from_id")!=call.getInt("from_id"))
			throw Call.missing("call_id");
		if(uid!=call.getInt("from_id") && uid!=call.getInt("to_id"))
			throw new ApiError(15, "Access denied: not a side of this call");
		return call;
	}

	static String other(Call c, JSONObject call) throws JSONException {
		return c.uid()==call.getInt("from_id") ? "to_events" : "from_events";
	}

	/** The media server's "<host>:<port>", started on this server's host at first use. */
	static String server(RtmpServer[] media, Call c){
		if(media[0]==null){
			try{
				media[0]=new RtmpServer(0);
			}catch(IOException x){
				throw new UncheckedIOException(x);
			}
		}
		return URI.create(c.state.base).getHost()+":"+media[0].port();
	}

	/** A new connect key of the user, let in by the media server. */
	static String key(RtmpServer[] media, Call c, int uid){
		String key=Long.toHexString(c.state.random.nextLong());
		media[0].allow("u"+uid, key);
		return key;
	}
}
