package com.syvitix.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvitix.android.ChatActivity;
import com.syvitix.android.DialogEntry;
import com.syvitix.android.DialogsActivity;
import com.syvitix.android.Global;
import com.syvitix.android.LongPollService;
import com.syvitix.android.MainActivity;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.ui.RefreshableListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/** Jobs J14-J21: the conversations list, the chat and what a message holds (uid 1, anna). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private ApiServer server;
	private ActivityController<MainActivity> main;
	private ServiceController<LongPollService> longPoll;

	@Before
	public void setUp(){
		server=TestEnv.server();
		TestEnv.signIn(1);
		// the dialog list is static and one DialogsActivity runs at a time
		DialogsActivity.dialogs.clear();
		DialogsActivity.searchResults.clear();
		ReflectionHelpers.setStaticField(DialogsActivity.class, "isActive", false);
	}

	@After
	public void tearDown(){
		if(main!=null)
			main.pause().stop().destroy();
		if(longPoll!=null)
			longPoll.destroy();
	}

	/** The Messages tab, as the app opens it. */
	private DialogsActivity messagesTab(){
		main=Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 1)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (DialogsActivity)main.get().getLocalActivityManager().getActivity("a1");
	}

	private DialogsActivity refreshed(){
		DialogsActivity d=messagesTab();
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		list.refresh();
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()>0 && !(Boolean)ReflectionHelpers.getField(d, "refreshing"));
		return d;
	}

	private Object call(String method, int uid, String... kv) throws Exception {
		Map<String, String> p=new HashMap<String, String>();
		for(int i=0;i<kv.length;i+=2)
			p.put(kv[i], kv[i+1]);
		return server.call(method, p, uid);
	}

	@Test
	public void j14DialogsRefreshPageAndLongPoll() throws Exception {
		// 45 more dialogs, older than the seed's, so there is a second page
		synchronized(server.state){
		for(int i=0;i<45;i++)
			server.state.list("messages").put(new JSONObject().put("mid", 1000+i).put("from_id", 1).put("to_id", 100+i)
				.put("date", 1700000000-i).put("read_state", 1).put("body", "old "+i));
		}
		longPoll=Robolectric.buildService(LongPollService.class).create();
		// the long poll's first connection asks for a reload: the tab loads the dialogs itself
		TestEnv.idleUntil(() -> LongPollService.needReloadDialogs);
		DialogsActivity d=messagesTab();
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()==40);
		DialogEntry chat=DialogsActivity.dialogs.get(row(d, 2000000001)-((RefreshableListView)ReflectionHelpers.getField(d, "list")).getHeaderViewsCount());
		assertEquals("Weekend trip", chat.profile.fullName);
		assertTrue(chat.profile.photo.startsWith("M|"));
		assertEquals(((JSONObject)call("getCounters", 1)).optInt("messages"), LongPollService.numNewMessages);
		// scrolling to the end loads the rest
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		d.onScroll(list, 15, 7, 22);
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()==DialogsActivity.numDialogs);
		assertTrue(DialogsActivity.numDialogs>40);
		// Eva (the oldest seed dialog) writes: her dialog moves to the top
		call("messages.send", 5, "uid", "1", "message", "Are you there?");
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.get(0).profile.uid==5);
		assertEquals("Are you there?", DialogsActivity.dialogs.get(0).lastMessage);
		assertEquals(DialogsActivity.numDialogs, DialogsActivity.dialogs.size());
	}

	private int row(DialogsActivity d, int peer){
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		for(int i=0;i<DialogsActivity.dialogs.size();i++)
			if(DialogsActivity.dialogs.get(i).profile.uid==peer)
				return i+list.getHeaderViewsCount();
		return -1;
	}

	private Intent nextActivity(){
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void j15OpenAndSend() throws Exception {
		longPoll=Robolectric.buildService(LongPollService.class).create();
		DialogsActivity d=refreshed();
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		list.performItemClick(null, row(d, 2), 0);
		Intent i=nextActivity();
		assertEquals(2, i.getIntExtra("peerID", 0));
		ChatActivity chat=Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		ViewGroup rows=chat.findViewById(R.id.chat_scroll);
		TestEnv.idleUntil(() -> rows.getChildCount()==3);
		((EditText)chat.findViewById(R.id.chat_msg_edit)).setText("On my way");
		chat.findViewById(R.id.chat_send_btn).performClick();
		assertEquals(4, rows.getChildCount());
		JSONArray h=(JSONArray)call("messages.getHistory", 1, "uid", "2");
		TestEnv.idleUntil(() -> ((JSONArray)call("messages.getHistory", 1, "uid", "2")).getInt(0)==4);
		assertEquals("On my way", ((JSONArray)call("messages.getHistory", 1, "uid", "2")).getJSONObject(1).getString("body"));
		// the long poll puts it at the top of the list
		TestEnv.idleUntil(() -> "On my way".equals(DialogsActivity.dialogs.get(0).lastMessage));
		assertEquals(2, DialogsActivity.dialogs.get(0).profile.uid);
		assertEquals(4, rows.getChildCount());
	}

	@Test
	public void j16DeleteDialog() throws Exception {
		DialogsActivity d=refreshed();
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		// "No" sends nothing
		d.onItemLongClick(list, null, row(d, 3), 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int n=DialogsActivity.dialogs.size(), total=((JSONArray)call("messages.getDialogs", 1)).getInt(0);
		assertEquals(total, DialogsActivity.numDialogs);
		// Yes: gone from the list and the server
		d.onItemLongClick(list, null, row(d, 3), 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()==n-1);
		assertEquals(-1, row(d, 3));
		assertEquals(total-1, ((JSONArray)call("messages.getDialogs", 1)).getInt(0));
	}
}
