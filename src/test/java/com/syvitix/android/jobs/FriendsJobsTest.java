/*
 * Covers the friends screens against the stub server, signed in as user 1 unless a test signs in
 * as someone else. setUp clears the static friend list, hints, count and request counter, so no
 * test starts from another's loaded data. rows turns a ListView's adapter into strings that the
 * assertions compare; main and friendsTab load the own list as the app's start does and open the
 * Friends tab "a4", while open builds FriendsActivity for someone else's list. pull, tap, type and
 * press drive the UI as a user would. Tests edit the server's shared state (names, friend pairs,
 * requests), and friendLists puts its changes back so later tests find the original data.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.APIRequest;
import com.syvitix.android.FriendRequestsView;
import com.syvitix.android.FriendsActivity;
import com.syvitix.android.Global;
import com.syvitix.android.LongPollService;
import com.syvitix.android.MainActivity;
import com.syvitix.android.NetworkStateReceiver;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.UserProfile;
import com.syvitix.android.UsersSearchActivity;
import com.syvitix.android.WallActivity;
import com.syvitix.android.cache.FriendsCache;
import com.syvitix.android.ui.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Friends lists, finding a person, requests and suggestions, add or remove a friend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
	@Before
	public void setUp(){
		TestEnv.server();
		TestEnv.signIn(1);
		// These fields are static and outlive a single test in the same process, so they are reset
		// before each one.
		Global.friends=null;
		Global.friendHints=null;
		Global.realFriendCount=-1;
		LongPollService.numFriendRequests=0;
	}

	/** The rows of a list: the texts shown in each, "#title" for a section header. */
	static List<String> rows(ListView l){
		List<String> r=new ArrayList<String>();
		ListAdapter a=l.getAdapter();
		// Headers and footers are skipped, so index 0 of the result is the first data row.
		for(int i=l.getHeaderViewsCount();i<a.getCount()-l.getFooterViewsCount();i++){
			View v=a.getView(i, null, l);
			// A row view that is not a ViewGroup is taken as a section header and must be a
			// TextView.
			if(!(v instanceof ViewGroup)){
				r.add("#"+((TextView)v).getText());
				continue;
			}
			List<String> t=new ArrayList<String>();
			for(TextView tv:TestEnv.findAll(v, TextView.class))
				if(tv.getText().length()>0 && tv.getVisibility()==View.VISIBLE && ((View)tv.getParent()).getVisibility()==View.VISIBLE)
					t.add(tv.getText().toString());
			r.add(String.join(" / ", t));
		}
		return r;
	}

	/** The own friend list as the start loads it (NetworkStateReceiver.updateInfo), then the Friends tab. */
	static MainActivity main(){
		NetworkStateReceiver.updateInfo(RuntimeEnvironment.getApplication());
		// Waits for the load to finish so the tab opens with the list present;
		// sortedByLastNameWithImportantFriends opens the tab first on purpose.
		TestEnv.idleUntil(() -> Global.friends!=null);
		MainActivity m=Robolectric.buildActivity(MainActivity.class).setup().get();
		m.setTab(4);
		// Running the main looper lets the tab's activity get created before friendsTab fetches it
		// as "a4".
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	static FriendsActivity friendsTab(){
		return (FriendsActivity)main().getLocalActivityManager().getActivity("a4");
	}

	static List<ListView> lists(Activity a){
		return TestEnv.findAll(a.getWindow().getDecorView(), ListView.class);
	}

	/** A pull down on a list, as the finger does it. */
	static void pull(View v){
		long t=SystemClock.uptimeMillis();
		// One gesture: down at y=10, ten moves from y=20 to y=380 in steps of 40, then up at
		// y=400, all stamped with the same time.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for(int y=20;y<=400;y+=40)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static void tap(ListView l, int row){
		// Rows count from the first data row, so tap(l, 0) hits the first entry after any headers.
		int pos=row+l.getHeaderViewsCount();
		l.performItemClick(null, pos, l.getAdapter().getItemId(pos));
	}

	static FriendsActivity open(Intent i){
		// setClass keeps the extras the caller put on the intent.
		return Robolectric.buildActivity(FriendsActivity.class, i.setClass(RuntimeEnvironment.getApplication(), FriendsActivity.class)).setup().get();
	}

	@Test
	public void friendLists() throws Exception{
		FriendsActivity f=friendsTab();
		// all (the server's hints order, as the setting says), online
		assertEquals(List.of("Boris Lind", "Clara Moss", "Daniel Reed", "Eva Stone", "Felix Hart"), rows(lists(f).get(0)));
		assertEquals(List.of("Boris Lind", "Eva Stone"), rows(lists(f).get(1)));
		tap(lists(f).get(1), 1);
		assertEquals(5, TestEnv.nextStarted().getIntExtra("wall_id", 0));

		// pull down: a renamed friend, a removed one and a new one reach the list and the cache
		TestEnv.server().state.user(3).put("first_name", "Klara");
		new APIRequest("friends.delete").param("uid", 6).execSync();
		TestEnv.server().state.list("friends").put(new JSONArray().put(1).put(8));
		pull(lists(f).get(0));
		TestEnv.idleUntil(() -> rows(lists(f).get(0)).contains("Hugo Nash"));
		assertEquals("Klara Moss", rows(lists(f).get(0)).get(1));
		List<String> cached=new ArrayList<String>();
		for(UserProfile p:FriendsCache.get(f))
			cached.add(p.fullName);
		assertEquals(List.of("Boris Lind", "Klara Moss", "Daniel Reed", "Eva Stone", "Hugo Nash"), cached);
		// What the pull changed is undone here and at the end of the test (Clara's name and the
		// pair 1–6), so the other tests see the original friends.
		new APIRequest("friends.delete").param("uid", 8).execSync();

		// someone's friends (no requests page) and the mutual ones
		FriendsActivity o=open(new Intent().putExtra("uid", 3));
		TestEnv.idleUntil(() -> rows(lists(o).get(0)).size()==3);
		assertEquals(List.of("Anna Berg", "Boris Lind", "Daniel Reed"), rows(lists(o).get(0)));
		// Only two lists: someone else's friends have no requests page.
		assertEquals(2, lists(o).size());
		FriendsActivity mu=open(new Intent().putExtra("uid", 3).putExtra("mutual", true));
		TestEnv.idleUntil(() -> rows(lists(mu).get(0)).size()==2);
		assertEquals(List.of("Boris Lind", "Daniel Reed"), rows(lists(mu).get(0)));
		FriendsActivity sel=open(new Intent().putExtra("uid", 3).putExtra("select", true));
		TestEnv.idleUntil(() -> rows(lists(sel).get(0)).equals(List.of("Anna Berg", "Boris Lind", "Daniel Reed")));
		TestEnv.server().state.user(3).put("first_name", "Clara");
		TestEnv.server().state.list("friends").put(new JSONArray().put(1).put(6));
	}

	@Test
	public void sortedByLastNameWithImportantFriends(){
		// the Friends tab open before the start's list arrives
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("friendsOrder", "lastname").commit();
		MainActivity m=Robolectric.buildActivity(MainActivity.class).setup().get();
		m.setTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		FriendsActivity f=(FriendsActivity)m.getLocalActivityManager().getActivity("a4");
		// The list is loaded after the tab is already open, so the tab must refresh when it
		// arrives.
		NetworkStateReceiver.updateInfo(RuntimeEnvironment.getApplication());
		TestEnv.idleUntil(() -> rows(lists(f).get(0)).size()>0);
		// Important friends keep the server's hints order; all friends are sorted by last name:
		// Hart, Lind, Moss, Reed, Stone.
		assertEquals(List.of("#Important friends", "Boris Lind", "Clara Moss", "Daniel Reed", "Eva Stone", "Felix Hart",
			"#All friends", "Felix Hart", "Boris Lind", "Clara Moss", "Daniel Reed", "Eva Stone"), rows(lists(f).get(0)));
	}

	static void type(View page, String text){
		((TextView)page.findViewById(R.id.search_edit)).setText(text);
		// Idling lets the filter run before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a text shows on the screen. */
	static boolean shows(Activity a, String text){
		for(TextView t:TestEnv.findAll(a.getWindow().getDecorView(), TextView.class))
			if(t.isShown() && text.equals(t.getText().toString()))
				return true;
		return false;
	}

	@Test
	public void findPerson(){
		MainActivity m=main();
		FriendsActivity f=(FriendsActivity)m.getLocalActivityManager().getActivity("a4");
		ListView all=lists(f).get(0);
		// the friends whose first or last name starts so, at once; then at the list's end the
		// server's people search
		type(all, "e");
		// Local matches show at once with no wait: "e" only matches Eva Stone. The server's
		// results arrive later under "#Other people".
		assertEquals(List.of("#Friends", "Eva Stone"), rows(all).subList(0, 2));
		TestEnv.idleUntil(() -> rows(all).size()>2);
		assertEquals(List.of("#Other people", "Anna Berg", "Daniel Reed", "Eva Stone", "Felix Hart", "Greta Vale"), rows(all).subList(2, 8));
		type(all, "zz");
		// With no match anywhere the list has no rows and "Nothing found" is shown.
		TestEnv.idleUntil(() -> shows(f, "Nothing found"));
		assertEquals(List.of(), rows(all));

		// someone's friends are only filtered
		FriendsActivity o=open(new Intent().putExtra("uid", 3));
		TestEnv.idleUntil(() -> rows(lists(o).get(0)).size()==3);
		type(lists(o).get(0), "d");
		assertEquals(List.of("Daniel Reed"), rows(lists(o).get(0)));

		// the Search key: people search
		m.onSearchRequested();
		UsersSearchActivity u=Robolectric.buildActivity(UsersSearchActivity.class, TestEnv.nextStarted()).setup().get();
		TextView q=(TextView)u.findViewById(R.id.search_edit);
		q.setText("oskar");
		q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestEnv.idleUntil(() -> rows(lists(u).get(0)).size()==1);
		assertEquals(List.of("Oskar Pihl"), rows(lists(u).get(0)));
		tap(lists(u).get(0), 0);
		assertEquals(9, TestEnv.nextStarted().getIntExtra("wall_id", 0));
	}

	static String[] titles(Activity a){
		// The indicator's titles are read from its "titles" field through reflection.
		return ReflectionHelpers.getField(TestEnv.findAll(a.getWindow().getDecorView(), ViewPagerIndicator.class).get(0), "titles");
	}

	/** The friends of a user in the server's data. */
	static List<Integer> friendsOf(int uid){
		List<Integer> r=new ArrayList<Integer>();
		JSONArray a=TestEnv.server().state.list("friends");
		for(int i=0;i<a.length();i++)
			if(a.optJSONArray(i).optInt(0)==uid || a.optJSONArray(i).optInt(1)==uid)
				r.add(a.optJSONArray(i).optInt(0)+a.optJSONArray(i).optInt(1)-uid);
		return r;
	}

	/** The message of a friend request in the server's data, null for none. */
	static String request(int from, int to){
		// Returns the first matching request's message; an empty message gives "", which differs
		// from null for no request.
		for(JSONObject r:TestEnv.server().state.all("friend_requests"))
			if(r.optInt("from")==from && r.optInt("to")==to)
				return r.optString("message");
		return null;
	}

	/** Taps a button of a row of the requests page. */
	static void press(ListView l, int row, int button){
		l.getAdapter().getView(row, null, l).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void requestsAndSuggestions() throws Exception{
		// Karin has two requests, as the long poll's counters tell
		TestEnv.signIn(10);
		JSONArray reqs=TestEnv.server().state.list("friend_requests");
		reqs.put(new JSONObject().put("from", 8).put("to", 10).put("message", "Hello Karin"));
		reqs.put(new JSONObject().put("from", 9).put("to", 10).put("message", ""));
		LongPollService.numFriendRequests=2;
		FriendsActivity f=friendsTab();
		
		// Friends opens on the requests page: accept one, decline the other
		assertEquals("Requests (2)", titles(f)[0]);
		ListView l=lists(f).get(0);
		TestEnv.idleUntil(() -> rows(l).size()==2);
		assertEquals(List.of("Hugo Nash / Hello Karin / Add / Decline", "Oskar Pihl / Add / Decline"), rows(l));
		press(l, 0, R.id.friend_req_btn_add);
		// Accepting one lowers the title's count to 1 and puts Hugo Nash in the friends list.
		TestEnv.idleUntil(() -> rows(l).get(0).endsWith("Request accepted"));
		assertEquals("Requests (1)", titles(f)[0]);
		assertEquals(List.of("Hugo Nash"), rows(lists(f).get(1)));
		press(l, 1, R.id.button1);
		TestEnv.idleUntil(() -> rows(l).get(1).endsWith("Request declined"));
		// Once no request is left, the first page turns into Suggestions and the counter is 0.
		assertEquals("Suggestions", titles(f)[0]);
		assertEquals(0, LongPollService.numFriendRequests);
		assertEquals(null, request(8, 10));
		assertEquals(null, request(9, 10));
		assertEquals(List.of(8), friendsOf(10));

		// with none, the page suggests the friends' friends (most friends in common first)
		TestEnv.signIn(2);
		// Cleared so friendsTab loads user 2's friends instead of keeping user 10's.
		Global.friends=null;
		FriendsActivity b=friendsTab();
		assertEquals("Suggestions", titles(b)[0]);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		View ind=TestEnv.findAll(b.getWindow().getDecorView(), ViewPagerIndicator.class).get(0);
		// An ACTION_UP at (1,1) on the indicator after 300 ms of looper time; the suggestions list
		// is then read as the first child of the FriendRequestsView.
		ind.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ListView sl=(ListView)TestEnv.findAll(b.getWindow().getDecorView(), FriendRequestsView.class).get(0).getChildAt(0);
		TestEnv.idleUntil(() -> rows(sl).size()>0);
		assertEquals("Daniel Reed / Add", rows(sl).get(0));
		press(sl, 0, R.id.friend_req_btn_add);
		TestEnv.idleUntil(() -> rows(sl).get(0).equals("Daniel Reed / Request sent"));
		// A request sent from a suggestion is stored with an empty message, not as missing.
		assertEquals("", request(2, 4));
	}

	static WallActivity wall(int id){
		Intent i=new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("wall_id", id);
		WallActivity w=Robolectric.buildActivity(WallActivity.class, i).setup().get();
		// The "Write a message" text showing is taken as the profile having loaded.
		TestEnv.idleUntil(() -> shows(w, "Write a message"));
		return w;
	}

	/** "Add to friends" on a profile, the message, Send; waits for the toast. */
	static void addFriend(int uid, String msg){
		// Toasts are reset so the wait below only ends on the toast of this request.
		ShadowToast.reset();
		wall(uid).findViewById(R.id.profile_add_friend).performClick();
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		TestEnv.findAll(d.getWindow().getDecorView(), EditText.class).get(0).setText(msg);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil(() -> ShadowToast.getLatestToast()!=null);
	}

	@Test
	public void addAndRemoveFriend() throws Exception{
		// Greta, with Felix as her friend: apart from the others' data
		TestEnv.server().state.list("friends").put(new JSONArray().put(7).put(6));
		TestEnv.signIn(7);
		NetworkStateReceiver.updateInfo(RuntimeEnvironment.getApplication());
		TestEnv.idleUntil(() -> Global.friends!=null);

		// a request with a message; one to a user who takes none
		addFriend(8, "hi");
		assertEquals("Friend request sent to Hugo Nash", ShadowToast.getTextOfLatestToast());
		assertEquals("hi", request(7, 8));
		// User 10 now takes no requests: the send ends in a toast and nothing is stored.
		TestEnv.server().state.user(10).put("friend_requests", "none");
		addFriend(10, "");
		assertEquals("This user does not accept friend requests", ShadowToast.getTextOfLatestToast());
		assertEquals(null, request(7, 10));

		// delete asks, then removes from the server, the lists and the cache
		WallActivity g=wall(6);
		// Clicks every TextView with this text on the profile.
		for(TextView t:TestEnv.findAll(g.getWindow().getDecorView(), TextView.class))
			if(t.getText().toString().equals("Remove from friends"))
				t.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil(() -> Global.friends.size()==0);
		assertEquals("Felix Hart was removed from your friends", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), friendsOf(7));
		// Removing Felix also empties the friend hints and the cached list.
		assertEquals(0, Global.friendHints.length);	// the hint of Felix is gone
		assertEquals(0, FriendsCache.get(g).length);
	}
}
