/*
 * Tests posts as user 1 on a fresh server state from NewsJobsTest.fresh, using that class's
 * helpers to open the news feed and read its entries and loading flag. writePosts sends posts from
 * the feed's button and from a community wall's "+", then checks each post on the feed, the own
 * wall, the community wall and the feed cache. likesAndPollVoters pages through a long list of
 * likes and opens a poll option's voters in UserListActivity. newsWidget reads the RemoteViews the
 * widget last pushed from a static field and applies them to real views, so clicks on them run the
 * widget's own intents. Private fields are read with ReflectionHelpers.
 */
package com.syvitix.android.jobs;

import static com.syvitix.android.jobs.NewsJobsTest.entries;
import static com.syvitix.android.jobs.NewsJobsTest.loading;
import static com.syvitix.android.jobs.NewsJobsTest.open;
import static com.syvitix.android.jobs.NewsJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.syvitix.android.GeoAttachment;
import com.syvitix.android.Global;
import com.syvitix.android.NewPostActivity;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.NewsView;
import com.syvitix.android.NewsWidget;
import com.syvitix.android.NewsfeedActivity;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.PostViewActivity;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.UserListActivity;
import com.syvitix.android.UserProfile;
import com.syvitix.android.WallActivity;
import com.syvitix.android.cache.NewsfeedCache;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/** Posts: write a post, likes and poll voters, the news widget (user 1). */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {
	Application app=RuntimeEnvironment.getApplication();
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server state for every test.
		server=NewsJobsTest.fresh();
	}

	static NewsView wall(WallActivity a){
		// The wall's list of posts is a NewsView held in the private field wallView.
		return ReflectionHelpers.getField(a, "wallView");
	}

	/** The composer as that Intent opens it; types the text. */
	static NewPostActivity compose(Intent i, String text){
		NewPostActivity np=Robolectric.buildActivity(NewPostActivity.class, i).setup().get();
		((EditText)np.findViewById(R.id.status_text_edit)).setText(text);
		return np;
	}

	/**
	 * The send button is the first child of the right title container.
	 */
	static void send(Activity np){
		((ViewGroup)np.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
	}

	@Test
	public void writePosts() throws Exception {
		NewsfeedActivity a=open();
		NewsView news=page(a, "newsView");
		// Waits until the feed has entries and is no longer loading.
		TestEnv.idleUntil(() -> entries(news).size()>0 && !loading(news));
		// With no wall_id, the wall opened is the signed-in user's own.
		NewsView own=wall(Robolectric.buildActivity(WallActivity.class).setup().get());
		// wall_id -1 is a community wall. Its posts carry userID -1.
		WallActivity club=Robolectric.buildActivity(WallActivity.class, new Intent(app, WallActivity.class).putExtra("wall_id", -1)).setup().get();
		TestEnv.idleUntil(() -> entries(wall(club)).size()>0 && !loading(wall(club)));
		// Takes one pending started activity off the queue, so the next call returns the
		// composer's intent.
		TestEnv.nextStarted();

		// News "write": a text and the place on my wall
		((ViewGroup)a.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
		NewPostActivity np=compose(TestEnv.nextStarted(), "Hello harbour");
		Location l=new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(59.9);
		l.setLongitude(30.3);
		// Set before the place item is picked, so the attachment gets these coordinates.
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		np.findViewById(R.id.newpost_att_add).performClick();
		// Item 3 of the attachment dialog adds the place.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		send(np);
		// The composer closes at once. The post shows up in the lists once the server answers.
		assertTrue(np.isFinishing());
		TestEnv.idleUntil(() -> "Hello harbour".equals(entries(news).get(0).text) && "Hello harbour".equals(entries(own).get(0).text));
		// The post is also written first into the feed cache.
		assertEquals("Hello harbour", NewsfeedCache.get(app)[0].text);
		assertTrue(entries(own).get(0).attachments.get(0) instanceof GeoAttachment);

		// the club wall's "+": a photo from the gallery, posted as the club
		wall(club).findViewById(R.id.profile_wall_plus).performClick();
		np=compose(TestEnv.nextStarted(), "Club photo");
		np.findViewById(R.id.newpost_att_add).performClick();
		// Item 0 picks from the gallery. The URI is given three bytes so the app can read it, then
		// is returned as the picker's result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Uri uri=Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
		shadowOf(np).receiveResult(shadowOf(np).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		send(np);
		// Sending from a community wall asks who posts, and item 1 is picked. userID -1 below
		// shows the post went out as the community.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestEnv.idleUntil(() -> "Club photo".equals(entries(wall(club)).get(0).text) && "Club photo".equals(entries(news).get(0).text));
		NewsEntry e=entries(wall(club)).get(0);
		assertEquals(-1, e.userID);
		assertTrue(e.attachments.get(0) instanceof PhotoAttachment);

		// no "+" on the wall of a stranger (Greta)
		WallActivity stranger=Robolectric.buildActivity(WallActivity.class, new Intent(app, WallActivity.class).putExtra("wall_id", 7)).setup().get();
		// User 7's wall hides the "+" once the profile has loaded.
		TestEnv.idleUntil(() -> wall(stranger).findViewById(R.id.profile_wall_plus).getVisibility()==View.GONE);
	}

	static PostViewActivity post(NewsView feed, int id){
		// Looks for the entry with that post id and type 0. If several match, the last one wins;
		// if none match, e stays null.
		NewsEntry e=null;
		for(NewsEntry n:entries(feed))
			if(n.postID==id && n.type==0)
				e=n;
		return Robolectric.buildActivity(PostViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), PostViewActivity.class).putExtra("entry", (Parcelable)e)).setup().get();
	}

	static Vector<UserProfile> rows(UserListActivity a){
		// The screen's rows are the private Vector users.
		return ReflectionHelpers.getField(a, "users");
	}

	@Test
	public void likesAndPollVoters() throws Exception {
		JSONArray users=server.state.list("users"), likes=new JSONArray();
		// 120 users with uids 1000 to 1119, each added to post 3's likes.
		for(int i=0;i<120;i++){
			users.put(new JSONObject().put("uid", 1000+i).put("first_name", "Fan").put("last_name", ""+i));
			likes.put(1000+i);
		}
		server.state.find("posts", "id", 3).put("likes", likes);
		NewsView news=page(open(), "newsView");
		TestEnv.idleUntil(() -> entries(news).size()>0 && !loading(news));
		TestEnv.nextStarted();

		// who likes Boris's post: 50 rows, 50 more at the end (and the rest preloaded), then all
		post(news, 3).findViewById(R.id.wall_view_nlikesw).performClick();
		UserListActivity ul=Robolectric.buildActivity(UserListActivity.class, TestEnv.nextStarted()).setup().get();
		// The first page holds 50 rows. One scroll to the end gives 100 rows, with the remaining
		// 20 preloaded. The next scroll shows them, for 120 in all.
		TestEnv.idleUntil(() -> rows(ul).size()==50);
		ul.onScrolledToLastItem();
		TestEnv.idleUntil(() -> rows(ul).size()==100 && ((Vector<?>)ReflectionHelpers.getField(ul, "preloadedUsers")).size()==20);
		ul.onScrolledToLastItem();
		TestEnv.idleUntil(() -> rows(ul).size()==120);
		ListView list=ReflectionHelpers.getField(ul, "list");
		// Position 7 is uid 1000 + 7 = 1007, whose wall is opened.
		list.performItemClick(null, 7, 7);
		assertEquals(1007, TestEnv.nextStarted().getIntExtra("wall_id", 0));

		// who voted "Old town" in the club's poll
		ViewGroup poll=(ViewGroup)((ViewGroup)post(news, 4).findViewById(R.id.post_attach_container)).getChildAt(0);
		poll.getChildAt(1).performClick();
		UserListActivity voters=Robolectric.buildActivity(UserListActivity.class, TestEnv.nextStarted()).setup().get();
		TestEnv.idleUntil(() -> rows(voters).size()==2);
		// Both voters are listed in this order.
		assertEquals("Anna Berg", rows(voters).get(0).fullName);
		assertEquals("Boris Lind", rows(voters).get(1).fullName);
	}

	/** What the widget shows now: the RemoteViews it last pushed, applied. */
	View widget(){
		// views holds the RemoteViews the widget last pushed. Each call applies them to a fresh
		// parent, so each call shows the current state.
		RemoteViews rv=ReflectionHelpers.getStaticField(NewsWidget.class, "views");
		return rv.apply(app, new FrameLayout(app));
	}

	String text(int id){
		return ((TextView)widget().findViewById(id)).getText().toString();
	}

	@Test
	public void newsWidget() throws Exception {
		// Adds 20 posts, then post 50 with a later timestamp and three photos, which makes it the
		// newest.
		NewsJobsTest.addPosts(server, 20, "n");
		server.state.list("posts").put(new JSONObject().put("id", 50).put("owner_id", 2).put("from_id", 2).put("date", 1735000100)
			.put("text", "Three views").put("attachments", new JSONArray().put("photo2_4").put("photo2_5").put("photo2_6")).put("likes", new JSONArray()));
		NewsView news=page(open(), "newsView");
		TestEnv.idleUntil(() -> entries(news).size()>0 && !loading(news));
		// added to the home screen while the app runs: the newest post, its photos as one line
		int id=shadowOf(AppWidgetManager.getInstance(app)).createWidget(NewsWidget.class, R.layout.widget_news);
		TextView body=(TextView)shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.w_news_text);
		// The body shows the text, then one line counting the photos.
		assertEquals("Three views\n3 photos", body.getText().toString());
		assertEquals("Boris Lind", text(R.id.w_news_username));

		// back from the first wraps to the last, next comes back
		widget().findViewById(R.id.w_news_btn_prev).performClick();
		// Going back from the first post wraps around to the feed's last entry.
		TestEnv.idleUntil(() -> entries(news).lastElement().userName.equals(text(R.id.w_news_username)));
		widget().findViewById(R.id.w_news_btn_next).performClick();
		TestEnv.idleUntil(() -> "Boris Lind".equals(text(R.id.w_news_username)));
		// Clears any pending started activity, so the next one read is the post the widget opens.
		TestEnv.nextStarted();
		widget().findViewById(R.id.w_news_post).performClick();
		// The click starts the post screen through a posted step, so the test waits for it.
		TestEnv.idleUntil(() -> shadowOf(app).peekNextStartedActivity()!=null);
		assertEquals(50, ((NewsEntry)TestEnv.nextStarted().getParcelableExtra("entry")).postID);
		widget().findViewById(R.id.w_news_btn_newpost).performClick();
		assertEquals(NewPostActivity.class.getName(), TestEnv.nextStarted().getComponent().getClassName());

		// refresh: "refreshing", then the newest post, also in the app's feed
		server.state.list("posts").put(new JSONObject().put("id", 51).put("owner_id", 3).put("from_id", 3).put("date", 1735000200).put("text", "Fresh").put("likes", new JSONArray()));
		// While this block holds server.state's lock, the refresh cannot complete, so the
		// "refreshing" text can be checked.
		synchronized(server.state){
			// the server waits: what shows while the request runs
			widget().findViewById(R.id.w_news_btn_refresh).performClick();
			// Runs the click's work on the main looper, so the widget pushes its new views before
			// they are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.refreshing), text(R.id.w_news_info_text));
		}
		// Once the lock is released, the refresh finishes and its newest post reaches both the
		// app's feed and the widget.
		TestEnv.idleUntil(() -> "Fresh".equals(entries(news).get(0).text));
		assertEquals("Fresh", text(R.id.w_news_text));
		NewsJobsTest.scrollToEnd(news);
		TestEnv.idleUntil(() -> entries(news).size()==27 && !loading(news));
		// A set of the same size as the list means the refresh did not duplicate entries already
		// in the feed.
		assertEquals(27, new HashSet<NewsEntry>(entries(news)).size());

		// a failed refresh says so
		ShadowToast.reset();
		// A bad token makes the refresh request fail.
		Global.accessToken="bad";
		widget().findViewById(R.id.w_news_btn_refresh).performClick();
		TestEnv.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.err_text)));
	}
}
