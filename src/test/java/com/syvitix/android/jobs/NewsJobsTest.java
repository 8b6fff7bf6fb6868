/*
 * Robolectric tests drive the news screens of the app against a stub API server, reading the
 * private state of each NewsView page (feed, comments, search) by reflection. Before every test,
 * fresh puts the seed data back and signs in user 1; helpers then add posts and comments straight
 * into the server's state, so the expected counts follow from what a test added. A test opens
 * MainActivity, takes the shared NewsfeedActivity, acts on a page, and waits with
 * TestEnv.idleUntil until that page's entry list has the expected size and loading has stopped.
 * Intents started by clicks are read back with TestEnv.nextStarted and launched by hand to check
 * the next screen.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitix.android.Global;
import com.syvitix.android.LongPollService;
import com.syvitix.android.MainActivity;
import com.syvitix.android.MenuListView;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.NewsView;
import com.syvitix.android.NewsfeedActivity;
import com.syvitix.android.NotificationsView;
import com.syvitix.android.PhotoViewerActivity;
import com.syvitix.android.PostViewActivity;
import com.syvitix.android.WallActivity;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.cache.NewsfeedCache;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.ViewPager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/** News, through the News tab of MainActivity (user 1). */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
	/**
	 * Shared server, reset by setUp before each test; tests change its state directly through
	 * state.list.
	 */
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server=fresh();
	}

	/** The class's server with the seed data again (tests here change it), user 1 signed in. */
	static ApiServer fresh() throws Exception {
		ApiServer s=TestEnv.server();
		// The seed's "{base}" placeholders become the running server's base address before
		// parsing, so addresses in the seed point at this server.
		JSONObject seed=new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8").replace("{base}", s.base()));
		// The swap happens under the state object's lock, so code that locks the same object sees
		// either the old data or the seed, never a mix.
		synchronized(s.state){
			// All current keys are removed before the seed is copied in, so keys a test added that
			// the seed lacks are dropped too, not left behind.
			JSONArray old=s.state.data.names(), keys=seed.names();
			for(int i=0;i<old.length();i++)
				s.state.data.remove(old.getString(i));
			for(int i=0;i<keys.length();i++)
				s.state.data.put(keys.getString(i), seed.get(keys.getString(i)));
		}
		TestEnv.signIn(1);
		// The counter is static and outlives a test in the same process, so it is zeroed here.
		LongPollService.numNotifications=0;
		return s;
	}

	static NewsfeedActivity open(){
		// setup() runs the activity up to resumed; the news tab is then read from
		// NewsfeedActivity's static sharedInstance, since the controller holds MainActivity.
		Robolectric.buildActivity(MainActivity.class).setup();
		return NewsfeedActivity.sharedInstance;
	}

	static NewsView page(NewsfeedActivity a, String name){
		// The field name picks the page: "newsView", "commentsView" or "searchView".
		return ReflectionHelpers.getField(a, name);
	}

	static Vector<NewsEntry> entries(NewsView v){
		return ReflectionHelpers.getField(v, "news");
	}

	static RefreshableListView list(NewsView v){
		return ReflectionHelpers.getField(v, "list");
	}

	static boolean loading(NewsView v){
		return ReflectionHelpers.getField(v, "dataLoading");
	}

	/** Scrolls the list to its last row, as onScroll reports it. */
	static void scrollToEnd(NewsView v){
		// The count is that of the adapter, so header and footer rows are included.
		int n=list(v).getAdapter().getCount();
		// Reporting first visible 0 with every row visible and total equal to visible means the
		// last row is on screen, the case in which the page asks for more.
		v.onScroll(list(v), 0, n, n);
	}

	static void addPosts(ApiServer server, int n, String text) throws Exception {
		// Each post gets id 100 plus the list's current length, and a date offset by the same
		// length, so later posts sort newer; addPosts(server, 20, "n") makes texts "n0" to "n19",
		// with "n19" the newest.
		for(int i=0;i<n;i++)
			server.state.list("posts").put(new JSONObject().put("id", 100+server.state.list("posts").length()).put("owner_id", 2).put("from_id", 2)
				.put("date", 1735000000+server.state.list("posts").length()).put("text", text+i).put("likes", new JSONArray()));
	}

	@Test
	public void feedPagesRefreshesUpdatesAndIsCached() throws Exception {
		addPosts(server, 20, "n");
		NewsView v=page(open(), "newsView");
		// The first page holds 10 entries, newest first.
		TestEnv.idleUntil(() -> entries(v).size()==10 && !loading(v));
		assertEquals("n19", entries(v).get(0).text);
		assertEquals("20", RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).getString("feed_from", null));

		// the end of the list: the 10 held back show, then the rest from the stored cursor
		scrollToEnd(v);
		TestEnv.idleUntil(() -> entries(v).size()==20 && !loading(v));
		scrollToEnd(v);
		TestEnv.idleUntil(() -> entries(v).size()==25 && !loading(v));
		// Equal distinct and total counts mean paging repeated no entry, as far as NewsEntry's
		// equality tells.
		HashSet<NewsEntry> distinct=new HashSet<NewsEntry>(entries(v));
		assertEquals(25, distinct.size());

		// a post's new counters reach its row at once
		NewsEntry e=entries(v).get(3);
		Intent upd=new Intent("com.syvitix.android.POST_UPDATED").putExtra("owner_id", e.ownerID).putExtra("post_id", e.postID).putExtra("likes", 5);
		RuntimeEnvironment.getApplication().sendBroadcast(upd);
		TestEnv.idleUntil(() -> e.numLikes==5);
		// The row is built anew with no recycled view, so it shows the entry's current counters;
		// its position is the entry index plus the header rows.
		TextView likes=(TextView)list(v).getAdapter().getView(3+list(v).getHeaderViewsCount(), null, list(v)).findViewById(R.id.post_likes);
		assertEquals("5", likes.getText().toString());

		// pull to refresh: from the top again, the cache replaced
		addPosts(server, 1, "newest");
		list(v).refresh();
		TestEnv.idleUntil(() -> "newest0".equals(entries(v).get(0).text) && !loading(v));
		// After a refresh the list starts over at one page of 10 instead of adding the new post on
		// top of the 25.
		assertEquals(10, entries(v).size());
		assertEquals("newest0", NewsfeedCache.get(RuntimeEnvironment.getApplication())[0].text);

		// the next open shows the cache before any answer
		NewsView v2=page(open(), "newsView");
		assertEquals("newest0", entries(v2).get(0).text);
	}

	@Test
	public void openPostAuthorAndPhoto() throws Exception {
		// Post 50 carries three photo attachments, which the viewer later counts as "of 3".
		server.state.list("posts").put(new JSONObject().put("id", 50).put("owner_id", 2).put("from_id", 2).put("date", 1735000000)
			.put("text", "Three views").put("attachments", new JSONArray().put("photo2_4").put("photo2_5").put("photo2_6")).put("likes", new JSONArray()));
		NewsView v=page(open(), "newsView");
		TestEnv.idleUntil(() -> entries(v).size()>0 && !loading(v));
		// The first post row comes right after the header rows; that position is passed as both
		// position and id.
		int pos=list(v).getHeaderViewsCount();
		View row=list(v).getAdapter().getView(pos, null, list(v));
		// This result is dropped, so each later call returns an intent started by the click just
		// before it.
		TestEnv.nextStarted();

		list(v).performItemClick(row, pos, pos);
		Intent i=TestEnv.nextStarted();
		assertEquals(PostViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(50, ((NewsEntry)i.getParcelableExtra("entry")).postID);
		PostViewActivity post=Robolectric.buildActivity(PostViewActivity.class, i).setup().get();
		assertEquals("Three views", ((TextView)post.findViewById(R.id.wall_view_post)).getText().toString());

		row.findViewById(R.id.user_photo).performClick();
		i=TestEnv.nextStarted();
		assertEquals(WallActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("wall_id", 0));

		((ViewGroup)row.findViewById(R.id.post_attach_container)).getChildAt(1).performClick();
		i=TestEnv.nextStarted();
		assertEquals(PhotoViewerActivity.class.getName(), i.getComponent().getClassName());
		PhotoViewerActivity viewer=Robolectric.buildActivity(PhotoViewerActivity.class, i).setup().get();
		assertEquals("2 of 3", ((TextView)viewer.findViewById(R.id.photo_number)).getText().toString());

		// Boris's new photos (5 of 6 shown): the viewer gets the whole entry and fetches all 6
		int p=entries(v).indexOf(entries(v).stream().filter(e -> e.type==6).findFirst().get())+list(v).getHeaderViewsCount();
		((ViewGroup)list(v).getAdapter().getView(p, null, list(v)).findViewById(R.id.post_attach_container)).getChildAt(1).performClick();
		i=TestEnv.nextStarted();
		// Unlike a post photo, this intent carries the whole feed entry, and the viewer loads the
		// full set, which is why the check below has to wait.
		assertTrue(i.hasExtra("feed_entry"));
		PhotoViewerActivity all=Robolectric.buildActivity(PhotoViewerActivity.class, i).setup().get();
		TestEnv.idleUntil(() -> "2 of 6".equals(((TextView)all.findViewById(R.id.photo_number)).getText().toString()));
	}

	/** Long-presses the row of the first post of that author and picks "hide from the news feed". */
	static void hide(NewsView v, int author){
		// The search starts after the header rows and moves forward until it reaches a plain post
		// (type 0) by that author.
		int pos=list(v).getHeaderViewsCount();
		while(entries(v).get(pos-list(v).getHeaderViewsCount()).userID!=author || entries(v).get(pos-list(v).getHeaderViewsCount()).type!=0)
			pos++;
		// The listener is called directly with a null view; the item's index in the dialog is 0.
		list(v).getOnItemLongClickListener().onItemLongClick(list(v), null, pos, pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	@Test
	public void hideSource(){
		NewsView v=page(open(), "newsView");
		TestEnv.idleUntil(() -> entries(v).size()>0 && !loading(v));
		// Clearing earlier toasts makes the wait below react only to this hide's toast.
		ShadowToast.reset();
		hide(v, 2);
		TestEnv.idleUntil(() -> ShadowToast.getLatestToast()!=null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.news_banned_user), ShadowToast.getTextOfLatestToast());
		for(NewsEntry e:entries(v))
			assertTrue(e.userID!=2);
		int left=entries(v).size();
		// After a refresh the author is still absent, so the ban took effect on the server, not
		// only in the local list.
		list(v).refresh();
		TestEnv.idleUntil(() -> !loading(v));
		assertEquals(left, entries(v).size());
		for(NewsEntry e:entries(v))
			assertTrue(e.userID!=2);

		// a refused ban leaves the rows
		ShadowToast.reset();
		// With a bad token the ban request fails, so the error toast appears and no rows go.
		Global.accessToken="bad";
		hide(v, -1);
		TestEnv.idleUntil(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.error)));
		assertEquals(left, entries(v).size());
	}

	@Test
	public void repliesMarkedViewed() throws Exception {
		ActivityController<MainActivity> main=Robolectric.buildActivity(MainActivity.class).setup();
		NewsfeedActivity a=NewsfeedActivity.sharedInstance;
		// the long poll's counters reach the tab badge and the menu
		ServiceController<LongPollService> lp=Robolectric.buildService(LongPollService.class).create();
		try{
			// The expected count is what the server reports for user 1 before anything is viewed.
			int n=((JSONObject)server.call("getCounters", Map.of(), 1)).getInt("notifications");
			TestEnv.idleUntil(() -> LongPollService.numNotifications==n && TestEnv.badge(main.get(), 0)!=null);
			assertEquals(n+"", TestEnv.badge(main.get(), 0));
			assertEquals(n, (int)MenuListView.counters.get("notifications"));
			// The titles are checked only after a pause and resume, which is when the tab title
			// carries the count.
			main.pause().resume();
			String[] titles=ReflectionHelpers.getField(a, "tabTitles");
			assertEquals("Replies ("+n+")", titles[1]);

			ViewPager pager=ReflectionHelpers.getField(a, "pager");
			pager.setCurrentItem(1, false);
			NotificationsView replies=ReflectionHelpers.getField(a, "notificationsView");
			// Showing the replies page marks them viewed: the local counter drops to 0 and, as
			// checked below, the server stops reporting notifications.
			TestEnv.idleUntil(() -> LongPollService.numNotifications==0 && replies.getCount()>0);
			assertEquals("Replies", titles[1]);
			assertEquals(null, TestEnv.badge(main.get(), 0));
			assertEquals(0, (int)MenuListView.counters.get("notifications"));
			assertTrue(!((JSONObject)server.call("getCounters", Map.of(), 1)).has("notifications"));
		}finally{
			lp.destroy();
		}
	}

	/** Swipes the pager to that page, one page at a time, as a finger does. */
	static void swipeTo(NewsfeedActivity a, int page){
		ViewPager pager=ReflectionHelpers.getField(a, "pager");
		while(pager.getCurrentPage()!=page){
			// The pager moves one page at a time toward the target; 300 ms of idling lets each
			// animated move settle before the current page is read again.
			pager.setCurrentItem(pager.getCurrentPage()+(page>pager.getCurrentPage() ? 1 : -1), true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
	}

	/** n posts of Boris's that user 1 commented on. */
	void addThreads(int n) throws Exception {
		addPosts(server, n, "t");
		JSONArray posts=server.state.list("posts"), comments=server.state.list("comments");
		for(int i=0;i<n;i++)
			comments.put(new JSONObject().put("cid", 100+comments.length()).put("type", "post").put("owner_id", 2).put("item_id", posts.getJSONObject(posts.length()-1-i).getInt("id"))
				.put("from_id", 1).put("date", 1735100000+comments.length()).put("text", "c"+i).put("likes", new JSONArray()));
	}

	@Test
	public void commentsPageLoadsOnceAndPages() throws Exception {
		addThreads(12);
		// the feed's cursor of an earlier session is not the comments' one
		RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("feed_from", "5").commit();
		NewsfeedActivity a=open();
		NewsView v=page(a, "commentsView");
		swipeTo(a, 2);
		TestEnv.idleUntil(() -> entries(v).size()==10 && !loading(v));
		assertEquals("15", RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).getString("comments_from", null));
		scrollToEnd(v);
		TestEnv.idleUntil(() -> entries(v).size()==15 && !loading(v));
		assertEquals(15, new HashSet<NewsEntry>(entries(v)).size());
		// A long press on the comments page is not handled, so it offers no hide menu.
		assertTrue(!list(v).getOnItemLongClickListener().onItemLongClick(list(v), null, 1, 1));

		// a later visit asks nothing; a pull does
		addThreads(1);
		swipeTo(a, 1);
		swipeTo(a, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The first entry is still "c11", although a newer comment now exists, so returning to the
		// page sent no request.
		assertEquals("c11", entries(v).get(0).lastComment);
		list(v).refresh();
		TestEnv.idleUntil(() -> "c0".equals(entries(v).get(0).lastComment) && !loading(v));
	}

	/** Types the query and presses the keyboard's search action. */
	static void search(NewsView v, String q){
		EditText edit=(EditText)v.findViewById(R.id.search_edit);
		edit.setText(q);
		// Calling onEditorAction with the search action stands in for pressing the keyboard's
		// search key.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void searchPosts() throws Exception {
		addPosts(server, 15, "walk ");
		NewsfeedActivity a=open();
		// onSearchRequested brings up the search page before the query is typed.
		a.onSearchRequested();
		NewsView v=page(a, "searchView");
		search(v, "walk");
		TestEnv.idleUntil(() -> entries(v).size()==10 && !loading(v));
		scrollToEnd(v);
		// The second page brings the total to 16, one more than the 15 posts added, so the server
		// holds one further match.
		TestEnv.idleUntil(() -> entries(v).size()==16 && !loading(v));

		// a new query starts from its first result
		search(v, "harbour");
		TestEnv.idleUntil(() -> !loading(v));
		assertEquals(1, entries(v).size());
		assertEquals("Sunset at the harbour", entries(v).get(0).text);

		search(v, "concert");
		TestEnv.idleUntil(() -> !loading(v));
		// One more idle lets the queued UI updates run, so the empty view's visibility is set
		// before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		TextView empty=ReflectionHelpers.getField(v, "noNewsView");
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nothing_found), empty.getText().toString());

		search(v, "walk");
		TestEnv.idleUntil(() -> entries(v).size()==10 && !loading(v));
		// Clearing the query empties the results and turns pull-to-refresh off.
		v.findViewById(R.id.search_clear).performClick();
		assertEquals(0, entries(v).size());
		assertTrue(!(Boolean)ReflectionHelpers.getField(list(v), "refreshEnabled"));
	}
}
