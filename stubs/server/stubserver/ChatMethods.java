package stubserver;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the chat screen of the app sends to the stub server (stubs/): messages.send and
 * messages.markAsRead on the "messages" section (see MessagesMethods for a message's keys), and
 * the upload of a photo for a message: photos.getMessagesUploadServer gives the URL of the
 * /upload/message_photo route, which takes a multipart POST and answers {server, photo, hash};
 * photos.saveMessagesPhoto with those makes the photo (a record of "photos", album 0), whose url
 * serves the uploaded bytes (<base>/message_photo/<photo>).
 */
class ChatMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// upload key -> the uploaded picture's bytes
		Map<String, byte[]> photos=new HashMap<String, byte[]>();
		// {uid or chat_id, message, attachment: "photo1_2,audio1_3"} -> the new message's mid
		s.method("messages.send", c -> {
			int me=c.uid();
			JSONObject m=new JSONObject().put("mid", c.state.nextId("messages", "mid")).put("from_id", me)
				.put("date", c.state.now()).put("read_state", 0).put("body", c.str("message", ""));
			if(c.has("chat_id")){
				JSONObject chat=c.state.find("chats", "chat_id", c.integer("chat_id"));
				if(chat==null || !MessagesMethods.member(chat, me))
					throw Call.missing("chat_id");
				m.put("chat_id", c.integer("chat_id"));
			}else{
				if(c.state.user(c.integer("uid"))==null)
					throw Call.missing("uid");
				m.put("to_id", c.integer("uid"));
			}
			JSONArray atts=new JSONArray();
			for(String ref:c.words("attachment")){
				if(c.state.attachment(ref)==null)
					throw Call.missing("attachment");
				atts.put(ref);
			}
			if(atts.length()>0)
				m.put("attachments", atts);
			else if(m.getString("body").trim().isEmpty())
				throw Call.missing("message");
			c.state.list("messages").put(m);
			c.state.notifyAll();
			return m.getInt("mid");
		});
		// {mids: "1,2"} -> 1; the caller's incoming messages among them become read
		s.method("messages.markAsRead", c -> {
			int me=c.uid();
			List<Integer> mids=c.ints("mids");
			for(JSONObject m:c.state.all("messages"))
				if(mids.contains(m.optInt("mid")) && m.optInt("from_id")!=me && MessagesMethods.visible(c.state, m, me))
					m.put("read_state", 1);
			c.state.notifyAll();
			return 1;
		});
		// {} -> {upload_url}
		s.method("photos.getMessagesUploadServer", c -> {
			int me=c.uid();
			String key=Long.toHexString(c.state.random.nextLong());
			c.state.list("uploads").put(new JSONObject().put("key", key).put("uid", me));
			return new JSONObject().put("upload_url", c.state.base+"/upload/message_photo?key="+key);
		});
		s.route("/upload/message_photo", ex -> ApiServer.handle(ex, () -> {
			byte[] body=ApiServer.readAll(ex.getRequestBody());
			Map<String, String> q=new HashMap<String, String>();
			ApiServer.parseForm(ex.getRequestURI().getRawQuery(), q);
			String key=String.valueOf(q.get("key"));
			String[] part=UploadMethods.part(body, ex.getRequestHeaders().getFirst("Content-Type"));
			synchronized(s.state){
				for(JSONObject u:s.state.all("uploads"))
					if(key.equals(u.optString("key")) && !u.has("hash") && part!=null && part[0].contains("name=\"photo\"")){
						u.put("hash", Long.toHexString(s.state.random.nextLong()));
						photos.put(key, part[1].getBytes(StandardCharsets.ISO_8859_1));
						return new ApiServer.Reply(200, new JSONObject().put("server", 1).put("photo", key).put("hash", u.getString("hash")));
					}
			}
			return new ApiServer.Reply(400, new JSONObject().put("error", "no photo"));
		}));
		s.route("/message_photo/", ex -> ApiServer.handle(ex, () -> {
			synchronized(s.state){
				byte[] b=photos.get(ex.getRequestURI().getPath().substring("/message_photo/".length()));
				if(b==null)
					return new ApiServer.Reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				String type=URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b));
				return new ApiServer.Reply(200, type==null ? "application/octet-stream" : type, b);
			}
		}));
		// {server, photo, hash} -> [{pid, owner_id, aid, src, src_big, text, created}]
		s.method("photos.saveMessagesPhoto", c -> {
			int me=c.uid();
			JSONArray ups=c.state.list("uploads");
			for(int i=0;i<ups.length();i++){
				JSONObject u=ups.getJSONObject(i);
				if(u.optString("key").equals(c.str("photo")) && u.optString("hash").equals(c.str("hash")) && u.optInt("uid")==me){
					ups.remove(i);
					int pid=c.state.nextId("photos", "pid");
					String img=c.state.base+"/message_photo/"+u.getString("key");
					JSONObject p=new JSONObject().put("pid", pid).put("owner_id", me).put("aid", 0).put("src", img)
						.put("src_big", img).put("text", "").put("created", c.state.now());
					c.state.list("photos").put(p);
					return new JSONArray().put(c.state.shape(p));
				}
			}
			throw Call.missing("hash");
		});
	}
}
