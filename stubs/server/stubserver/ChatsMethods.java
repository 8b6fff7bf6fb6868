package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chats and dialogs in the stub server (stubs/): messages.createChat/editChat/addChatUser/
 * removeChatUser, searchDialogs and deleteDialog, on the "chats" and "messages" sections that
 * MessagesMethods reads. A new chat starts with an empty message from its creator, so it shows in
 * the dialogs at once. Deleting a dialog deletes its messages (the stub keeps one copy of each).
 */
class ChatsMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {uids "1,2", title (default: the first names of up to three of them)} -> chat_id
		s.method("messages.createChat", c -> {
			int me=c.uid(), id=c.state.nextId("chats", "chat_id");
			JSONArray users=new JSONArray().put(new JSONObject().put("uid", me).put("invited_by", me));
			List<String> names=new ArrayList<String>();
			for(int uid:c.ints("uids")){
				if(c.state.user(uid)==null)
					throw Call.missing("uids");
				users.put(new JSONObject().put("uid", uid).put("invited_by", me));
				if(names.size()<3)
					names.add(c.state.user(uid).getString("first_name"));
			}
			c.state.list("chats").put(new JSONObject().put("chat_id", id).put("title", c.str("title", String.join(", ", names)))
				.put("admin_id", me).put("users", users));
			c.state.list("messages").put(new JSONObject().put("mid", c.state.nextId("messages", "mid")).put("chat_id", id)
				.put("from_id", me).put("date", c.state.now()).put("read_state", 1).put("body", ""));
			return id;
		});
		// {chat_id, title}
		s.method("messages.editChat", c -> {
			chat(c).put("title", c.str("title"));
			return 1;
		});
		// {chat_id, uid}
		s.method("messages.addChatUser", c -> {
			JSONObject chat=chat(c);
			int uid=c.integer("uid");
			if(c.state.user(uid)==null)
				throw Call.missing("uid");
			if(!MessagesMethods.member(chat, uid))
				chat.getJSONArray("users").put(new JSONObject().put("uid", uid).put("invited_by", c.uid()));
			return 1;
		});
		// {chat_id, uid}: the admin removes anyone, a member those they invited and themselves;
		// else error 15
		s.method("messages.removeChatUser", c -> {
			JSONObject chat=chat(c);
			int me=c.uid(), uid=c.integer("uid");
			JSONArray users=chat.getJSONArray("users");
			for(int i=0;i<users.length();i++){
				JSONObject u=users.getJSONObject(i);
				if(u.getInt("uid")==uid){
					if(me!=chat.getInt("admin_id") && me!=uid && me!=u.optInt("invited_by"))
						throw new ApiError(15, "Access denied: can't remove this user");
					users.remove(i);
					return 1;
				}
			}
			throw Call.missing("uid");
		});
		// {q, fields} -> [{type: "profile", <profile>} of friends and dialog users whose name holds
		// q, {type: "chat", chat_id, title} of the caller's chats whose title holds it]
		s.method("messages.searchDialogs", c -> {
			int me=c.uid();
			String q=c.str("q").toLowerCase();
			Set<Integer> uids=new LinkedHashSet<Integer>();
			for(JSONObject m:MessagesMethods.newestFirst(c.state, me))
				if(!m.has("chat_id"))
					uids.add(MessagesMethods.peer(m, me));
			uids.addAll(FriendsMethods.friends(c.state, me));
			JSONArray r=new JSONArray();
			for(int uid:uids){
				JSONObject u=c.state.user(uid);
				if(u!=null && (u.getString("first_name")+" "+u.getString("last_name")).toLowerCase().contains(q))
					r.put(UsersMethods.profile(u, c.words("fields")).put("type", "profile"));
			}
			for(JSONObject chat:c.state.all("chats"))
				if(MessagesMethods.member(chat, me) && chat.getString("title").toLowerCase().contains(q))
					r.put(new JSONObject().put("type", "chat").put("chat_id", chat.getInt("chat_id")).put("title", chat.getString("title")));
			return r;
		});
		// {uid (a user or 2000000000+chat_id) or chat_id}
		s.method("messages.deleteDialog", c -> {
			int me=c.uid(), peer=c.has("chat_id") ? MessagesMethods.CHAT+c.integer("chat_id") : c.integer("uid");
			JSONArray ms=c.state.list("messages");
			for(int i=ms.length()-1;i>=0;i--)
				if(MessagesMethods.visible(c.state, ms.getJSONObject(i), me) && MessagesMethods.peer(ms.getJSONObject(i), me)==peer)
					ms.remove(i);
			return 1;
		});
	}

	/** The chat of the call's chat_id, when the caller is a member. */
	static JSONObject chat(Call c){
		JSONObject chat=c.state.find("chats", "chat_id", c.integer("chat_id"));
		if(chat==null || !MessagesMethods.member(chat, c.uid()))
			throw Call.missing("chat_id");
		return chat;
	}
}
