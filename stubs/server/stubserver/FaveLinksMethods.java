package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * fave.getLinks of the stub server (stubs/): the links a user bookmarked, the records of
 * "fave_links": {uid, url, title, description, image_src}.
 */
class FaveLinksMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {offset, count} -> [total, the caller's links {url, title, description, image_src}...]
		s.method("fave.getLinks", c -> {
			int me=c.uid();
			List<JSONObject> list=new ArrayList<JSONObject>();
			for(JSONObject l:c.state.all("fave_links"))
				if(l.getInt("uid")==me){
					JSONObject r=c.state.shape(l);
					r.remove("uid");
					list.add(r);
				}
			return FriendsMethods.page(c, list);
		});
	}
}
