package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * board.* of the stub server (stubs/): a community's discussion topics, the records of "topics":
 * {tid, owner_id (-gid), title, created, created_by, updated, updated_by, is_fixed, is_closed,
 * comments (the number of posts)}.
 */
class BoardMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {gid, offset, count} -> [total, topics: pinned first, then the last updated first...]
		s.method("board.getTopics", c -> {
			c.uid();
			int owner=-c.integer("gid");
			List<JSONObject> list=new ArrayList<JSONObject>();
			for(JSONObject t:c.state.all("topics"))
				if(t.getInt("owner_id")==owner)
					list.add(c.state.shape(t));
			list.sort(Comparator.comparingInt((JSONObject t) -> -t.optInt("is_fixed")).thenComparingInt(t -> -t.optInt("updated")));
			return FriendsMethods.page(c, list);
		});
	}
}
