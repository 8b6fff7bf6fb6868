package stubserver;

import org.json.JSONObject;

/**
 * pages.* of the stub server (stubs/): a community's wiki pages, the records of "pages": {pid,
 * owner_id (-gid), title, html}. A community shows its page by naming it in its "wiki_page".
 */
class PagesMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {gid, title} -> the page; error 140 when the community has no page of that title
		s.method("pages.get", c -> {
			c.uid();
			int owner=-c.integer("gid");
			String title=c.str("title");
			for(JSONObject p:c.state.all("pages"))
				if(p.getInt("owner_id")==owner && p.getString("title").equals(title))
					return c.state.shape(p);
			throw new ApiError(140, "Page not found");
		});
	}
}
