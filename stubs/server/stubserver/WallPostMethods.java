package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New wall posts in the stub server (stubs/): wall.post, and the upload of a photo for a post
 * (photos.getWallUploadServer and photos.saveWallPhoto work as the message photo's upload of
 * ChatMethods: the photo is a record of "photos", album 0).
 */
class WallPostMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {owner_id (default: the caller), message, attachments "photo1_2,audio1_3,video1_4" or a
		// web address (a link), lat, long, from_group (an admin posts as the group), signed} ->
		// {post_id}; error 214 where the caller may not post
		s.method("wall.post", c -> {
			int me=c.uid(), owner=c.integer("owner_id", me);
			WallMethods.checkWall(c.state, owner, me);
			boolean can=owner==me || WallMethods.friends(c.state, owner).contains(me);
			JSONObject g=owner<0 ? c.state.find("groups", "gid", -owner) : null;
			if(g!=null)
				can=WallMethods.groupFields(c.state, g, me, List.of(), new JSONObject()).getInt("can_post")==1;
			if(!can || c.integer("from_group", 0)==1 && (g==null || !WallMethods.has(g.optJSONArray("admins"), me)))
				throw new ApiError(214, "Access to adding post denied");
			JSONArray atts=new JSONArray();
			for(String a:c.words("attachments"))
				atts.put(a.matches("https?://.*") ? new JSONObject().put("type", "link").put("link", new JSONObject().put("url", a).put("title", a)) : a);
			if(c.str("message", "").isEmpty() && atts.length()==0)
				throw Call.missing("message");
			int id=c.state.nextId("posts", "id");
			JSONObject p=new JSONObject().put("id", id).put("owner_id", owner).put("from_id", c.integer("from_group", 0)==1 ? owner : me)
				.put("date", c.state.now()).put("text", c.str("message", "")).put("likes", new JSONArray());
			if(atts.length()>0)
				p.put("attachments", atts);
			if(c.has("lat") && c.has("long"))
				p.put("geo", new JSONObject().put("type", "point").put("coordinates", c.str("lat")+" "+c.str("long")));
			if(c.integer("signed", 0)==1)
				p.put("signer_id", me);
			c.state.list("posts").put(p);
			return new JSONObject().put("post_id", id);
		});
		s.method("photos.getWallUploadServer", c -> s.call("photos.getMessagesUploadServer", c.params, c.user));
		s.method("photos.saveWallPhoto", c -> s.call("photos.saveMessagesPhoto", c.params, c.user));
	}
}
