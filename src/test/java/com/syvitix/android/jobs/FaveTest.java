/*
 * One test walks FaveActivity's bookmark pager against the stub server as user 1, checking that a
 * page's list fills only once its pager tab is shown. list returns the last direct child of a page
 * that is a ListView, or null when there is none. People load on start while posts stay empty;
 * moving to item 3 loads as many posts as fave.getPosts reports, and item 4 replaces the people
 * page with links, whose tap opens a vklink URL. A "tab" extra of 3 opens on the posts and leaves
 * the people list empty.
 */
package com.syvitix.android.jobs;

import static com.syvitix.android.jobs.ProfileTest.find;
import static com.syvitix.android.TestEnv.nextStarted;
import static com.syvitix.android.jobs.ProfileTest.posts;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syvitix.android.*;
import com.syvitix.android.ui.ViewPager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** Bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class FaveTest {

	/** A page's list (UserListView, NewsView: its top one). */
	static ListView list(View page){
		// The loop keeps overwriting l, so the last ListView child wins; null is returned for a
		// page without one.
		ListView l=null;
		for(int i=0;i<((android.view.ViewGroup)page).getChildCount();i++)
			if(((android.view.ViewGroup)page).getChildAt(i) instanceof ListView)
				l=(ListView)((android.view.ViewGroup)page).getChildAt(i);
		return l;
	}

	@Test
	public void bookmarkPagesLoadWhenShown() throws Exception{
		ApiServer server=TestEnv.server();
		TestEnv.signIn(1);
		// from the left menu: People
		FaveActivity a=Robolectric.buildActivity(FaveActivity.class, new Intent(RuntimeEnvironment.getApplication(), FaveActivity.class)).setup().get();
		View root=a.getWindow().getDecorView();
		// Both pages are taken before any scroll; posts stays at 0 because its page has not been
		// shown yet.
		ListView people=list(find(root, UserListView.class, null)), posts=list(find(root, NewsView.class, null));
		TestEnv.idleUntil(() -> posts(people)==2);
		assertNotNull(find(people, android.widget.TextView.class, "Hugo Nash"));
		assertEquals(0, posts(posts));

		ViewPager pager=find(root, ViewPager.class, null);
		pager.setCurrentItem(3, true);
		// The liked count is read from the server as user 1, so the test follows whatever the stub
		// data holds instead of a fixed number.
		int liked=((JSONObject)server.call("fave.getPosts", Map.of(), 1)).getInt("count");
		TestEnv.idleUntil(() -> posts(posts)==liked);
		pager.setCurrentItem(4, true);
		// the people's page has gone, the links' is there
		ListView links=list(find(root, UserListView.class, null));
		TestEnv.idleUntil(() -> posts(links)==2);
		links.performItemClick(null, 0, 0);
		// A link row opens its web address wrapped in the vklink scheme.
		assertEquals("vklink://view/?http://harbour.example/tides", nextStarted().getDataString());

		// opened on Posts
		a=Robolectric.buildActivity(FaveActivity.class, new Intent(RuntimeEnvironment.getApplication(), FaveActivity.class).putExtra("tab", 3)).setup().get();
		ListView posts3=list(find(a.getWindow().getDecorView(), NewsView.class, null));
		TestEnv.idleUntil(() -> posts(posts3)==liked);
		// Opening straight on tab 3 loads only the posts; the people page stays empty.
		assertEquals(0, posts(list(find(a.getWindow().getDecorView(), UserListView.class, null))));
	}
}
