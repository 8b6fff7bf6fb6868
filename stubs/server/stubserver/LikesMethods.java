package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who likes what and who voted how, in the stub server (stubs/): likes.getList reads the "likes"
 * list of a post, photo or video record; polls.getVoters the "voters" of a poll's answers.
 */
class LikesMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {type: post|photo|video, owner_id, item_id, offset, count} -> {count, users: [uids]}
		s.method("likes.getList", c -> {
			String[] kind=State.KINDS.get("post".equals(c.str("type")) ? "wall" : c.str("type"));
			if(kind==null)
				throw Call.missing("type");
			JSONArray likes=null;
			for(JSONObject o:c.state.all(kind[0]))
				if(o.optInt("owner_id")==c.integer("owner_id") && o.optInt(kind[1])==c.integer("item_id"))
					likes=o.optJSONArray("likes");
			if(likes==null)
				throw Call.missing("item_id");
			return FriendsMethods.users(c, FriendsMethods.ids(likes));
		});
		// {owner_id, poll_id, answer_ids "1,2", offset, count} -> [{answer_id, count, users: [uids]}...]
		s.method("polls.getVoters", c -> {
			JSONObject poll=null;
			for(JSONObject p:c.state.all("polls"))
				if(p.optInt("owner_id")==c.integer("owner_id") && p.optInt("poll_id")==c.integer("poll_id"))
					poll=p;
			if(poll==null)
				throw Call.missing("poll_id");
			JSONArray answers=poll.getJSONArray("answers"), r=new JSONArray();
			for(int id:c.ints("answer_ids"))
				for(int i=0;i<answers.length();i++)
					if(answers.getJSONObject(i).getInt("id")==id){
						JSONObject u=FriendsMethods.users(c, FriendsMethods.ids(answers.getJSONObject(i).optJSONArray("voters")));
						r.put(u.put("answer_id", id));
					}
			return r;
		});
	}
}
