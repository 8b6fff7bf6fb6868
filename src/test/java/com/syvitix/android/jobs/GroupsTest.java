/*
 * Robolectric tests drive the groups screen, community walls and the member and follower lists
 * against the stub ApiServer, signed in as uid 1 unless a test signs in again. Each test seeds
 * server.state with JSON records, either through addGroup or by editing the lists directly. It
 * then opens an activity and waits through TestEnv.idleUntil for the asynchronous load. Checks are
 * made on the rows the list's adapter draws, on toasts, on the app's broadcasts, on GroupsCache
 * and on what server.call returns for the same account.
 */
package com.syvitix.android.jobs;

import static com.syvitix.android.jobs.ProfileTest.find;
import static com.syvitix.android.jobs.ProfileTest.list;
import static com.syvitix.android.TestEnv.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.*;
import com.syvitix.android.api.Group;
import com.syvitix.android.cache.GroupsCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** My groups and events, community search, invitations, joining, members and followers. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	/**
	 * Fresh for each test from TestEnv.server(); addGroup and the member test write straight into
	 * its state, so the screens see those records on their next request.
	 */
	ApiServer server;

	@Before
	public void setUp(){
		// Every test starts as uid 1; joinAndLeaveCommunities switches to uid 2 itself.
		server=TestEnv.server();
		TestEnv.signIn(1);
	}

	/** The groups screen as the left menu (uid: mine) or a profile's counter opens it. */
	static GroupsActivity groups(int uid){
		// setup() runs the whole create/start/resume sequence, so the screen's first load is
		// already under way when this returns.
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), GroupsActivity.class).putExtra("uid", uid);
		return Robolectric.buildActivity(GroupsActivity.class, intent).setup().get();
	}

	/** The rows as the list's adapter draws them: a section's title, an item's name. */
	static List<String> rows(ListView l){
		List<String> r=new ArrayList<String>();
		ListAdapter ad=l.getAdapter();
		// Header and footer views are skipped, so entry k of the result sits at list position k
		// plus getHeaderViewsCount(). For example, with 1 header, 1 footer and 5 adapter entries,
		// positions 1 to 3 are read.
		for(int i=l.getHeaderViewsCount();i<ad.getCount()-l.getFooterViewsCount();i++){
			View v=ad.getView(i, null, l);
			// A section title comes back as a bare TextView, while an item row holds its name in
			// flist_item_text.
			r.add(((TextView)(v instanceof TextView ? v : v.findViewById(R.id.flist_item_text))).getText().toString());
		}
		return r;
	}

	/** A group that only this test sees. */
	JSONObject addGroup(int gid, String name) throws Exception{
		// The returned object is the one stored in the server's list, so a caller's chained put()
		// (type, members, invites) changes the server's record too.
		JSONObject g=new JSONObject().put("gid", gid).put("name", name).put("type", "group").put("is_closed", 0).put("members", new JSONArray());
		server.state.list("groups").put(g);
		return g;
	}

	@Test
	public void myGroupsCachedThenLoadedWithUpcomingEvents() throws Exception{
		// The start date is one day (86400 s) after the server's clock, and uid 1 is a member, so
		// the event counts as upcoming.
		addGroup(50, "Harbour Regatta").put("type", "event").put("start_date", server.state.now()+86400).put("members", new JSONArray().put(1));
		Group old=new Group();
		old.id=77;
		old.name="Old Club";
		// The cache holds a group the server lacks, so a first frame built from the cache can be
		// told apart from the loaded one.
		GroupsCache.replace(new Vector<Group>(List.of(old)), RuntimeEnvironment.getApplication());
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), GroupsActivity.class).putExtra("uid", Global.uid);
		// Only create() is run here, so the assertion below sees what the screen shows before any
		// server answer arrives.
		GroupsActivity a=Robolectric.buildActivity(GroupsActivity.class, intent).create().get();
		ListView l=list(a);
		assertEquals(List.of("Old Club"), rows(l));
		TestEnv.idleUntil(() -> rows(l).contains("Harbour Regatta"));
		List<String> r=rows(l);
		// the upcoming event shows in its section and with the groups; the past one only there
		assertEquals(r.indexOf(a.getString(R.string.groups_upcoming_events))+1, r.indexOf("Harbour Regatta"));
		assertEquals(2, Collections.frequency(r, "Harbour Regatta"));
		assertEquals(1, Collections.frequency(r, "Spring Picnic"));
		// The loaded list replaces the cached one entirely, so the cache-only group disappears.
		assertFalse(r.contains("Old Club"));
		// The row's adapter position is its index in rows() plus the header count; the wall it
		// opens is given as a negative wall_id.
		l.performItemClick(null, l.getHeaderViewsCount()+r.indexOf("Harbour Photo Club"), 1);
		assertEquals(-1, nextStarted().getIntExtra("wall_id", 0));

		// someone's list: theirs; a private one says so
		ListView theirs=list(groups(2));
		TestEnv.idleUntil(() -> rows(theirs).equals(List.of("Harbour Photo Club", "Spring Picnic")));
		GroupsActivity hidden=groups(8);
		// The test waits for the "private" text instead of rows, because uid 8's list is not
		// shown.
		TestEnv.idleUntil(() -> find(hidden.getWindow().getDecorView(), TextView.class, hidden.getString(R.string.groups_list_private))!=null);
	}

	@Test
	public void searchCommunities() throws Exception{
		// There are 120 extra groups, none of which uid 1 belongs to, so the server search has to
		// page through them.
		for(int i=0;i<120;i++)
			addGroup(100+i, "Chess club "+i);
		GroupsActivity a=groups(Global.uid);
		ListView l=list(a);
		TestEnv.idleUntil(() -> rows(l).contains("Harbour Photo Club"));
		EditText q=(EditText)a.findViewById(R.id.search_edit);
		q.setText("club");
		// Before Enter, only the local list of uid 1's own groups is filtered, so none of the
		// chess clubs match yet.
		assertEquals(List.of("Harbour Photo Club"), rows(l));
		q.setText("chess");
		q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// 51 rows are the search-results title plus the first page of 50.
		TestEnv.idleUntil(() -> rows(l).size()==51);
		assertEquals(a.getString(R.string.search_results), rows(l).get(0));
		// Each pass scrolls to the next-to-last position so the list asks for the next page, then
		// waits until the row count grows. The loop ends once the count reaches 121, which is the
		// title plus all 120 groups.
		for(int n=51;n<121;n=rows(l).size()){
			l.setSelection(l.getCount()-2);
			final int was=n;
			TestEnv.idleUntil(() -> rows(l).size()>was);
		}
		assertEquals(121, rows(l).size());

		q.setText("nothing like it");
		q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestEnv.idleUntil(() -> find(a.getWindow().getDecorView(), TextView.class, a.getString(R.string.nothing_found))!=null);
	}

	@Test
	public void acceptAndDeclineInvitations() throws Exception{
		// This adds a second invitation for uid 1, sent by uid 2, next to the one seeded for City
		// Cyclists, which is why the menu counter starts at 2.
		addGroup(60, "Book Circle").put("invites", new JSONArray().put(new JSONObject().put("uid", 1).put("invited_by", 2)));
		MenuListView.counters.put("groups", 2);
		GroupsActivity a=groups(Global.uid);
		ListView l=list(a);
		// Invitations and groups are waited for separately, because the two can arrive in
		// different updates.
		TestEnv.idleUntil(() -> rows(l).contains("Book Circle") && rows(l).contains("City Cyclists"));
		TestEnv.idleUntil(() -> rows(l).contains("Harbour Photo Club"));
		// Invitations come first under their own title, with the groups section title directly
		// after them.
		assertEquals(List.of(a.getString(R.string.groups_invitations), "City Cyclists", "Book Circle", a.getString(R.string.groups)), rows(l).subList(0, 4));
		// a long press on a group offers nothing
		assertFalse(l.getOnItemLongClickListener().onItemLongClick(l, null, l.getHeaderViewsCount()+rows(l).indexOf("Harbour Photo Club"), 0));

		View row=find(l, TextView.class, "City Cyclists");
		// The loop climbs from the name's TextView to the list's direct child, so the button is
		// looked for within the whole row.
		while(row.getParent()!=l)
			row=(View)row.getParent();
		find(row, Button.class, null).performClick();
		TestEnv.idleUntil(() -> a.getString(R.string.group_invitation_accepted).equals(ShadowToast.getTextOfLatestToast()));
		// Once accepted, the group appears only once in the list instead of once as an invitation
		// and once as a group.
		assertEquals(1, Collections.frequency(rows(l), "City Cyclists"));
		// Accepting lowers the menu counter by one, sends GROUPS_UPDATED, and makes the group show
		// up in the server's groups.get for uid 1.
		assertEquals(1, (int)MenuListView.counters.get("groups"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "com.syvitix.android.GROUPS_UPDATED".equals(i.getAction())));
		JSONArray mine=(JSONArray)server.call("groups.get", Map.of(), 1);
		assertTrue(mine.toString().contains("City Cyclists"));

		// Unlike a group row, a long press on an invitation opens a menu, and its first item
		// declines.
		l.getOnItemLongClickListener().onItemLongClick(l, null, l.getHeaderViewsCount()+rows(l).indexOf("Book Circle"), 0);
		AlertDialog menu=ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		TestEnv.idleUntil(() -> a.getString(R.string.group_invitation_declined).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(rows(l).contains("Book Circle"));
		assertFalse(((JSONArray)server.call("groups.getInvites", Map.of(), 1)).toString().contains("Book Circle"));
	}

	@Test
	public void joinAndLeaveCommunities() throws Exception{
		TestEnv.signIn(2);
		// an open public page: joined, then left
		WallActivity a=ProfileTest.wall(-4);
		TextView join=(TextView)a.findViewById(R.id.profile_write_message);
		assertEquals(a.getString(R.string.join_page), join.getText().toString());
		join.performClick();
		TestEnv.idleUntil(() -> !join.isShown());
		// Joining updates GroupsCache at once, and the id checked there is the positive community
		// id.
		assertTrue(GroupsCache.get(a).stream().anyMatch(g -> g.id==4));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "com.syvitix.android.GROUPS_UPDATED".equals(i.getAction())));
		assertTrue(server.call("groups.get", Map.of(), 2).toString().contains("Daily Recipes"));
		// ProfileTest.info shows the screen that holds the Leave button.
		ProfileTest.info(a);
		find(a.getWindow().getDecorView(), Button.class, a.getString(R.string.leave_page)).performClick();
		TestEnv.idleUntil(() -> join.isShown());
		assertFalse(server.call("groups.get", Map.of(), 2).toString().contains("Daily Recipes"));
		assertFalse(GroupsCache.get(a).stream().anyMatch(g -> g.id==4));

		// a closed group: a request, then its withdrawal
		WallActivity c=ProfileTest.wall(-3);
		TextView req=(TextView)c.findViewById(R.id.profile_write_message);
		assertEquals(c.getString(R.string.join_group_closed), req.getText().toString());
		req.performClick();
		TestEnv.idleUntil(() -> c.getString(R.string.join_closed_group_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(c.getString(R.string.cancel_join_request), req.getText().toString());
		assertEquals(1, ((JSONObject)((JSONArray)server.call("groups.getById", Map.of("gid", "3"), 2)).get(0)).getInt("request"));
		req.performClick();
		TestEnv.idleUntil(() -> c.getString(R.string.cancel_join_request_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(c.getString(R.string.join_group_closed), req.getText().toString());
		assertEquals(0, ((JSONObject)((JSONArray)server.call("groups.getById", Map.of("gid", "3"), 2)).get(0)).getInt("request"));
	}

	@Test
	public void membersPagedAndFollowers() throws Exception{
		JSONArray members=new JSONArray();
		// Users 1000 to 1229 are added and all made members of group 70, which gives several
		// pages.
		for(int i=0;i<230;i++){
			server.state.list("users").put(new JSONObject().put("uid", 1000+i).put("first_name", "Member").put("last_name", ""+i));
			members.put(1000+i);
		}
		addGroup(70, "Big Club").put("members", members);
		// List type 1 with a gid lists that group's members.
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("type", 1).putExtra("gid", 70);
		UserListActivity a=Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
		ListView l=list(a);
		// 51 entries are the first page of 50 members plus the footer.
		TestEnv.idleUntil(() -> l.getCount()==51);
		// n counts members without the footer; each pass scrolls near the end and waits for more,
		// until all 230 are loaded, which makes 231 entries with the footer.
		for(int n=50;n<230;n=l.getCount()-1){
			l.setSelection(l.getCount()-2);
			final int was=n;
			TestEnv.idleUntil(() -> l.getCount()-1>was);
		}
		assertEquals(231, l.getCount());
		// the footer's spinner has gone
		TestEnv.idleUntil(() -> ((ViewGroup)l.getAdapter().getView(230, null, l)).getChildAt(0).getVisibility()==View.GONE);

		// a user's followers; a row opens their profile
		intent=new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("type", 5).putExtra("uid", 1);
		UserListActivity f=Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
		ListView fl=list(f);
		TestEnv.idleUntil(() -> fl.getCount()==2);
		fl.performItemClick(null, 0, 0);
		assertEquals(7, nextStarted().getIntExtra("wall_id", 0));

		// a group that is gone: the spinner stops and an error shows
		intent=new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class).putExtra("type", 1).putExtra("gid", 99);
		UserListActivity gone=Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
		TestEnv.idleUntil(() -> gone.getString(R.string.err_text).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestEnv.findAll(gone.getWindow().getDecorView(), ProgressBar.class).stream().noneMatch(p -> p.getVisibility()==View.VISIBLE));
	}
}
