/*
 * Robolectric tests that drive WallActivity against the stub API server while signed in as user 1.
 * They cover loading and paging a wall, switching to the owner's posts, deleted and closed pages
 * and their titles, the info panel's counters and rows, and viewing and changing the profile
 * photo. Helpers build a loaded wall, search the view tree depth-first, count post rows, and wait
 * for a started activity of a given class. Expected values mostly come from server.call with the
 * same request the screen makes, so the assertions follow the stub's data instead of fixed counts.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvitix.android.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.ApiServer;

/** A profile and its wall, its sections, the profile photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Set afresh before each test; tests both seed its state and query it through call(method,
	 * params, uid) for expected values.
	 */
	ApiServer server;

	@Before
	public void setUp(){
		server=TestEnv.server();
		// User 1 is the default viewer; a test may sign in as someone else after this runs.
		TestEnv.signIn(1);
	}

	/**
	 * The app started anew with my stored session (MainActivity fetches my profile), on its
	 * Profile tab (the left menu's first item): my wall.
	 */
	public static WallActivity myProfile(){
		// The cold start comes first, so MainActivity starts with only the stored session and has
		// to fetch the profile itself.
		TestEnv.coldStart();
		MainActivity m=TestEnv.launch(null).get();
		// "username" appearing in the null-named preferences is the sign the profile fetch
		// finished; the (String) cast selects the name-taking overload.
		TestEnv.idleUntil(() -> m.getSharedPreferences((String)null, 0).contains("username"));
		// The current activity is cast to WallActivity, so if this tab held anything else the
		// helper would fail with ClassCastException.
		m.setTab(2);
		return (WallActivity)m.getCurrentActivity();
	}

	/** A wall as a person or community row opens it, loaded. */
	static WallActivity wall(int id){
		// The only extra is "wall_id", as a person or community row would pass it; setup() runs
		// the activity through create, start and resume.
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("wall_id", id);
		WallActivity a=Robolectric.buildActivity(WallActivity.class, intent).setup().get();
		// A visible ListView is taken as the sign that the wall has loaded.
		TestEnv.idleUntil(() -> list(a).getVisibility()==View.VISIBLE);
		return a;
	}

	static ListView list(Activity a){
		// Returns the first ListView in the decor view, or null when there is none.
		return find(a.getWindow().getDecorView(), ListView.class, null);
	}

	/** The first view of that class (and text, if given) under v. */
	static <T extends View> T find(View v, Class<T> cls, String text){
		// Pre-order search, so the node itself is checked before its children. When text is given,
		// cls must be TextView or a subclass for the cast, and the text must match the whole
		// string exactly.
		if(cls.isInstance(v) && (text==null || text.equals(((TextView)v).getText().toString())))
			return cls.cast(v);
		// The instanceof test in the condition makes leaf views end the loop at once; the first
		// match in child order wins.
		for(int i=0;v instanceof ViewGroup && i<((ViewGroup)v).getChildCount();i++){
			T r=find(((ViewGroup)v).getChildAt(i), cls, text);
			if(r!=null)
				return r;
		}
		return null;
	}

	static int posts(ListView l){
		// getCount includes header and footer rows; with one header, ten posts and one footer this
		// gives 12-1-1=10.
		return l.getCount()-l.getHeaderViewsCount()-l.getFooterViewsCount();
	}

	/** Opens the info panel with the title bar's info button. */
	static void info(Activity a){
		((ViewGroup)a.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
	}

	/** The next activity started of that class; the others started before it are passed. */
	static Intent started(Class<?> cls){
		// On each poll, a queued intent for another class is consumed so the queue moves on. For
		// example, with [MainActivity, PhotoViewerActivity] queued, one poll drops MainActivity
		// and a later poll sees PhotoViewerActivity.
		TestEnv.idleUntil(() -> {
			Intent n=shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			if(n!=null && !n.getComponent().getClassName().equals(cls.getName()))
				TestEnv.nextStarted();
			return n!=null && n.getComponent().getClassName().equals(cls.getName());
		});
		// Consumes the matching intent, so later checks start after it.
		return TestEnv.nextStarted();
	}

	@Test
	public void friendsWallAndOwnerPostsToggle() throws Exception{
		// Viewing user 1's wall as user 2, so the whole wall can be compared with the owner-only
		// filter.
		TestEnv.signIn(2);
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("wall_id", 1);
		WallActivity a=Robolectric.buildActivity(WallActivity.class, intent).setup().get();
		ListView l=list(a);
		JSONObject all=(JSONObject)server.call("wall.get", Map.of("owner_id", "1"), 2), own=(JSONObject)server.call("wall.get", Map.of("owner_id", "1", "filter", "owner"), 2);
		// The filtered count must be smaller, otherwise the toggle below would show no change.
		assertTrue(own.getInt("count")<all.getInt("count"));
		// The first page holds at most ten posts, so a wall with fewer posts shows all of them.
		TestEnv.idleUntil(() -> posts(l)==Math.min(10, all.getInt("count")));
		assertEquals(View.VISIBLE, l.getVisibility());
		assertNotNull(find(l, TextView.class, "Anna Berg"));
		// The test expects this click to switch the list to posts written by the wall's owner.
		a.findViewById(R.id.profile_wall_add_post).performClick();
		TestEnv.idleUntil(() -> posts(l)==Math.min(10, own.getInt("count")));
	}

	@Test
	public void wallPagesWithoutRepeats() throws Exception{
		for(int i=0;i<25;i++)
			server.state.list("posts").put(new JSONObject().put("id", 100+i).put("owner_id", 4).put("from_id", 4).put("date", 1700000000+i).put("text", "Note "+i));
		WallActivity a=wall(4);
		ListView l=list(a);
		TestEnv.idleUntil(() -> posts(l)==10);
		// Each pass scrolls to the second-to-last row to trigger the next page and then waits for
		// the count to grow; n is re-read from the list after each page. With ten per page this
		// runs 10 to 20 to 25.
		for(int n=10;n<25;n=posts(l)){
			l.setSelection(l.getCount()-2);
			// The lambda needs an effectively final copy, because n changes on each pass.
			final int was=n;
			TestEnv.idleUntil(() -> posts(l)>was);
		}
		// Exactly 25 means no page repeated or skipped a post; a repeat would push the count past
		// 25.
		assertEquals(25, posts(l));
	}

	@Test
	public void ownWallWithEmptyStoredPhoto(){
		// A stored photo value with nothing after its separator; the test passes if the own wall
		// still loads posts.
		RuntimeEnvironment.getApplication().getSharedPreferences((String)null, 0).edit().putString("userphotos", "5|").commit();
		ListView l=list(wall(1));
		TestEnv.idleUntil(() -> posts(l)>0);
	}

	@Test
	public void deletedPageClosedCommunityAndTitles(){
		WallActivity a=wall(9);
		// Wall 9 should show the deleted-page text and hide the profile buttons.
		assertTrue(find(a.getWindow().getDecorView(), TextView.class, a.getString(R.string.page_deleted)).isShown());
		assertFalse(a.findViewById(R.id.profile_btns_wrap).isShown());
		a=wall(-3);
		assertTrue(find(a.getWindow().getDecorView(), TextView.class, a.getString(R.string.page_blacklist)).isShown());
		// The same activity's resources are used to read the expected strings for each title.
		assertEquals(a.getString(R.string.title_group), ((TextView)a.findViewById(R.id.title_text_view)).getText().toString());
		assertEquals(a.getString(R.string.title_event), ((TextView)wall(-2).findViewById(R.id.title_text_view)).getText().toString());
		assertEquals(a.getString(R.string.title_public), ((TextView)wall(-4).findViewById(R.id.title_text_view)).getText().toString());
	}

	@Test
	public void countersOpenSections(){
		// Indexed by each info row's tag, 0 to 14. Index 9 is null, so the test relies on row 9
		// being absent or hidden on both walls.
		Class<?>[] opens={PhotoListActivity.class, PhotoListActivity.class, PhotoAlbumListActivity.class, AudioListActivity.class, VideoListActivity.class,
			VideoListActivity.class, FriendsActivity.class, FriendsActivity.class, GroupsActivity.class, null, BoardTopicsActivity.class, UserListActivity.class,
			DocumentsActivity.class, WikiViewActivity.class, UserListActivity.class};
		// A person (2) and a community (-1). Rows that are missing or hidden on a wall are
		// skipped, so each wall checks only the rows it shows.
		for(int w:new int[]{2, -1}){
			WallActivity a=wall(w);
			info(a);
			View panel=find(a.getWindow().getDecorView(), ScrollView.class, null);
			for(int i=0;i<15;i++){
				View row=panel.findViewWithTag(i);
				if(row==null || !row.isShown())
					continue;
				row.performClick();
				// Consuming the started intent keeps each row's check separate from the next
				// row's.
				Intent n=TestEnv.nextStarted();
				assertEquals(opens[i].getName(), n.getComponent().getClassName());
				// Row 6 is expected to pass uid 2 on either wall.
				if(i==6)
					assertEquals(2, n.getIntExtra("uid", 0));
				// the wiki page's row has no number
				if(i==13)
					assertFalse(row.findViewById(R.id.profile_counter_number).isShown());
			}
		}
		// info rows: a phone opens the dialer with the number, the partner their profile, the site its link
		WallActivity a=wall(10);
		info(a);
		View root=a.getWindow().getDecorView();
		// Phone rows are tagged "phone" followed by the number, so the tag is also the expected
		// number.
		root.findViewWithTag("phone+1 555 0110").performClick();
		Intent n=TestEnv.nextStarted();
		assertEquals(Intent.ACTION_DIAL, n.getAction());
		assertEquals("tel:+1 555 0110", n.getDataString());
		root.findViewWithTag("relation").performClick();
		// The relation row opens a wall for the partner's id, 8 in the stub data.
		assertEquals(8, TestEnv.nextStarted().getIntExtra("wall_id", 0));
		root.findViewWithTag("site").performClick();
		assertEquals("vklink://view/?karin.example.org", TestEnv.nextStarted().getDataString());
	}

	@Test
	public void viewAndChangeProfilePhoto() throws Exception{
		WallActivity a=myProfile();
		View ava=a.findViewById(R.id.profile_head_aborder);
		// a long press shows my profile photos from the last one
		ava.performLongClick();
		// started skips any other activities launched before the viewer.
		Intent n=started(PhotoViewerActivity.class);
		JSONArray mine=(JSONArray)server.call("photos.get", Map.of("uid", "1", "aid", "-6"), 1);
		// The viewer should open at the last photo of that photos.get list, which is index
		// length-1.
		assertEquals(mine.length()-1, n.getIntExtra("photo_index", -1));

		// a tap changes it: a picture from the gallery is uploaded
		ava.performClick();
		// A plain tap asks for a picture with ACTION_PICK for a result.
		IntentForResult r=shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		File f=File.createTempFile("anna", ".jpg");
		Files.write(f.toPath(), new byte[]{1, 2, 3});
		// A three-byte temporary file is returned as the picked picture through its file Uri.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Intent up;
		while(!String.valueOf((up=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent()).contains("UploaderService"));
		assertEquals(6, up.getIntExtra("type", 0));
		assertEquals(Uri.fromFile(f).toString(), up.getStringExtra("file"));
		// Robolectric does not run started services, so the upload is created and started here
		// from the captured intent.
		Robolectric.buildService(UploaderService.class, up).create().startCommand(0, 1);
		// The avatar view's tag holds its photo URL; the wait ends when the tag changes, and the
		// new value must equal the photo_rec that users.get now returns.
		String old=(String)a.findViewById(R.id.profile_ava).getTag();
		TestEnv.idleUntil(() -> !old.equals(a.findViewById(R.id.profile_ava).getTag()));
		JSONObject me=((JSONArray)server.call("users.get", Map.of("uids", "1", "fields", "photo_rec"), 1)).getJSONObject(0);
		assertEquals(me.getString("photo_rec"), a.findViewById(R.id.profile_ava).getTag());
	}
}
