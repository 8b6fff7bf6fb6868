package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The friend requests to the caller and the friends suggested to them, in the stub server (stubs/);
 * requests are the records {from, to, message} of "friend_requests" (see FriendsMethods, whose
 * friends.add accepts one and friends.delete declines it).
 */
class FriendRequestsMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {fields} -> [profiles of those who asked the caller, each with the request's message]
		s.method("friends.getRequests", c -> {
			int me=c.uid();
			JSONArray r=new JSONArray();
			for(JSONObject f:c.state.all("friend_requests"))
				if(f.getInt("to")==me && c.state.user(f.getInt("from"))!=null)
					r.put(UsersMethods.profile(c.state.user(f.getInt("from")), c.words("fields")).put("message", f.optString("message")));
			return r;
		});
		// {fields} -> [profiles of the friends' friends who are neither the caller, their friends
		// nor in a request with them, those with the most friends in common first]
		s.method("friends.getSuggestions", c -> {
			int me=c.uid();
			List<Integer> mine=FriendsMethods.friends(c.state, me);
			List<Integer> ids=new ArrayList<Integer>();
			for(int f:mine)
				for(int ff:FriendsMethods.friends(c.state, f))
					if(ff!=me && !mine.contains(ff) && !ids.contains(ff) && FriendsMethods.request(c.state, me, ff)<0 && FriendsMethods.request(c.state, ff, me)<0)
						ids.add(ff);
			ids.sort(Comparator.comparingInt(u -> {
				List<Integer> common=FriendsMethods.friends(c.state, u);
				common.retainAll(mine);
				return -common.size();
			}));
			return FriendsMethods.profiles(c.state, ids, c.words("fields"));
		});
	}
}
