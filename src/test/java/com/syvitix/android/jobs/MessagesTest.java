/*
 * Robolectric tests drive the Messages tab hosted in MainActivity, the chat screen, the
 * single-message screen, the friend picker and the chat members list against the stub ApiServer,
 * signed in as uid 1. DialogsActivity keeps its dialogs and search results in static fields, so
 * setUp resets them, and tearDown destroys the MainActivity and LongPollService a test may have
 * started. Private fields such as list, refreshing, loading and emojiPopup are read with
 * ReflectionHelpers to tell when a load has finished. Each action is also checked on the server
 * side through call(). Picker results reach the screens by calling their onActivityResult
 * reflectively.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.GridView;

import com.syvitix.android.AudioAttachment;
import com.syvitix.android.AudioFile;
import com.syvitix.android.ChatActivity;
import com.syvitix.android.DialogEntry;
import com.syvitix.android.DialogsActivity;
import com.syvitix.android.EmojiPickerView;
import com.syvitix.android.FriendListView;
import com.syvitix.android.FriendsActivity;
import com.syvitix.android.Global;
import com.syvitix.android.LongPollService;
import com.syvitix.android.MainActivity;
import com.syvitix.android.MessageView;
import com.syvitix.android.MessageViewActivity;
import com.syvitix.android.NetworkStateReceiver;
import com.syvitix.android.PhotoViewerActivity;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.UserListActivity;
import com.syvitix.android.UserProfile;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.RoundedImageView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.ApiServer;

/** The conversations list, the chat and what a message holds (uid 1, anna). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private ApiServer server;
	/**
	 * These are kept only so tearDown can destroy them; each stays null in tests that never start
	 * it.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * The long poll service is built only by startLongPoll.
	 */
	private ServiceController<LongPollService> longPoll;

	@Before
	public void setUp(){
		server=TestEnv.server();
		TestEnv.signIn(1);
		// the dialog list is static and one DialogsActivity runs at a time
		DialogsActivity.dialogs.clear();
		DialogsActivity.searchResults.clear();
		// isActive is private, so it is reset by reflection; messagesTab() starts a new
		// DialogsActivity in every test.
		ReflectionHelpers.setStaticField(DialogsActivity.class, "isActive", false);
		// If a previous test had left this flag set, refreshed() would skip its manual pull.
		LongPollService.needReloadDialogs=false;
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
		// The "tab" extra 1 selects Messages. The 100 ms idle gives the hosted tab time to start,
		// and it is then fetched from MainActivity's LocalActivityManager under the id "a1".
		main=Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 1)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (DialogsActivity)main.get().getLocalActivityManager().getActivity("a1");
	}

	/** The long poll, once its first connection has asked for the dialogs to reload. */
	private void startLongPoll(){
		longPoll=Robolectric.buildService(LongPollService.class).create();
		// The service is only created, not started with a command; the wait ends once its first
		// connection has set needReloadDialogs.
		TestEnv.idleUntil(() -> LongPollService.needReloadDialogs);
	}

	/** The Messages tab with the dialogs loaded (pulled down, unless the long poll asked for it). */
	private DialogsActivity refreshed(){
		// The flag is read before the tab opens: if it is set, the tab reloads by itself and a
		// pull-to-refresh is not needed.
		boolean reloads=LongPollService.needReloadDialogs;
		DialogsActivity d=messagesTab();
		if(!reloads)
			((RefreshableListView)ReflectionHelpers.getField(d, "list")).refresh();
		shadowOf(Looper.getMainLooper()).idle();
		// Waiting only for a non-empty list is not enough, because a refresh still running could
		// replace it; refreshing must also be false.
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()>0 && !(Boolean)ReflectionHelpers.getField(d, "refreshing"));
		return d;
	}

	/**
	 * The varargs are key/value pairs, so call("messages.getChat", 1, "chat_id", "1") sends
	 * {chat_id=1} as uid 1. An odd count fails on kv[i+1].
	 */
	private Object call(String method, int uid, String... kv) throws Exception {
		Map<String, String> p=new HashMap<String, String>();
		for(int i=0;i<kv.length;i+=2)
			p.put(kv[i], kv[i+1]);
		return server.call(method, p, uid);
	}

	@Test
	public void dialogsRefreshPageAndLongPoll() throws Exception {
		// 45 more dialogs, older than the seed's, so there is a second page
		synchronized(server.state){
			for(int i=0;i<45;i++)
				server.state.list("messages").put(new JSONObject().put("mid", 1000+i).put("from_id", 1).put("to_id", 100+i)
					.put("date", 1700000000-i).put("read_state", 1).put("body", "old "+i));
			// A message with from_id 0 adds a dialog that has no sending user.
			server.state.list("messages").put(new JSONObject().put("mid", 1100).put("from_id", 0).put("to_id", 1)
				.put("date", 1600000000).put("read_state", 1).put("body", "Notice"));
		}
		// the long poll's first connection asks for a reload: the tab loads the dialogs itself
		startLongPoll();
		DialogsActivity d=messagesTab();
		// 40 is the size of the first page the tab asks for.
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()==40);
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		// Peer 2000000001 is chat 1, since chat ids are peer minus 2000000000 (see
		// writeToOneOrMany). row() returns a list position, so the header count is taken off to
		// index the static list.
		DialogEntry chat=DialogsActivity.dialogs.get(row(d, 2000000001)-list.getHeaderViewsCount());
		assertEquals(((JSONObject)call("messages.getChat", 1, "chat_id", "1")).getString("title"), chat.profile.fullName);
		assertTrue(chat.profile.photo.startsWith("M|"));
		// The unread counter the long poll holds must match the server's getCounters for uid 1.
		assertEquals(((JSONObject)call("getCounters", 1)).optInt("messages"), LongPollService.numNewMessages);
		// scrolling to the end loads the rest
		d.onScroll(list, 15, 7, 22);
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()==DialogsActivity.numDialogs);
		assertTrue(DialogsActivity.numDialogs>40);
		// Every loaded dialog has one adapter row, with headers and footers excluded.
		assertEquals(DialogsActivity.numDialogs, list.getAdapter().getCount()-list.getHeaderViewsCount()-list.getFooterViewsCount());
		// Eva (the oldest seed dialog) writes: her dialog moves to the top
		call("messages.send", 5, "uid", "1", "message", "Are you there?");
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.get(0).profile.uid==5);
		assertEquals("Are you there?", DialogsActivity.dialogs.get(0).lastMessage);
		// The dialog moves rather than being duplicated, so the count stays at the server's total.
		assertEquals(DialogsActivity.numDialogs, DialogsActivity.dialogs.size());
	}

	@Test
	public void dialogWithoutSender() throws Exception {
		synchronized(server.state){
			for(int i=0;i<45;i++)
				server.state.list("messages").put(new JSONObject().put("mid", server.state.nextId("messages", "mid")).put("from_id", 1).put("to_id", 100+i)
					.put("date", 1700000000-i).put("read_state", 1).put("body", "old "+i));
			// The sender-less notice is dated later than the 45 old dialogs.
			server.state.list("messages").put(new JSONObject().put("mid", server.state.nextId("messages", "mid")).put("from_id", 0).put("to_id", 1)
				.put("date", 1735025000).put("read_state", 1).put("body", "Notice"));
		}
		// a full first page, with the dialogs after it
		DialogsActivity d=refreshed();
		assertEquals(40, DialogsActivity.dialogs.size());
		// Peer 3's seed dialog must still be on the first page beside the notice.
		assertNotEquals(-1, row(d, 3));
	}

	/**
	 * The result is a list position, meaning the index in dialogs plus the header count; it is -1
	 * if the peer is not loaded.
	 */
	private int row(DialogsActivity d, int peer){
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		for(int i=0;i<DialogsActivity.dialogs.size();i++)
			if(DialogsActivity.dialogs.get(i).profile.uid==peer)
				return i+list.getHeaderViewsCount();
		return -1;
	}

	@Test
	public void openAndSend() throws Exception {
		startLongPoll();
		DialogsActivity d=refreshed();
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		list.performItemClick(null, row(d, 2), 0);
		Intent i=TestEnv.nextStarted();
		assertEquals(2, i.getIntExtra("peerID", 0));
		ChatActivity chat=Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		ViewGroup rows=chat.findViewById(R.id.chat_scroll);
		// The seed conversation with peer 2 has 3 messages. loading must be false so that a late
		// page does not change the row count under the test.
		TestEnv.idleUntil(() -> rows.getChildCount()==3 && !(Boolean)ReflectionHelpers.getField(chat, "loading"));
		// a smiley from the picker, then the text
		chat.findViewById(R.id.chat_emoji_btn).performClick();
		GridView grid=TestEnv.findAll(((PopupWindow)ReflectionHelpers.getField(chat, "emojiPopup")).getContentView(), GridView.class).get(0);
		// The first cell of the picker's grid inserts smileys[0] ahead of the text typed after it.
		grid.getAdapter().getView(0, null, grid).performClick();
		((EditText)chat.findViewById(R.id.chat_msg_edit)).append("On my way");
		chat.findViewById(R.id.chat_send_btn).performClick();
		// The bubble is added at once, before the server answers.
		assertEquals(4, rows.getChildCount());
		// Element 0 of getHistory is the message count, and element 1 is expected to hold the new
		// message.
		TestEnv.idleUntil(() -> ((JSONArray)call("messages.getHistory", 1, "uid", "2")).getInt(0)==4);
		assertEquals(EmojiPickerView.smileys[0]+"On my way", ((JSONArray)call("messages.getHistory", 1, "uid", "2")).getJSONObject(1).getString("body"));
		// the long poll puts it at the top of the list
		TestEnv.idleUntil(() -> (EmojiPickerView.smileys[0]+"On my way").equals(DialogsActivity.dialogs.get(0).lastMessage));
		assertEquals(2, DialogsActivity.dialogs.get(0).profile.uid);
		// The long poll's echo of the sent message must not add a second bubble.
		assertEquals(4, rows.getChildCount());
	}

	@Test
	public void deleteDialog() throws Exception {
		// Hugo, uid 8, writes first so that uid 1 has a dialog with him to delete.
		call("messages.send", 8, "uid", "1", "message", "Hello from Hugo");
		DialogsActivity d=refreshed();
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		// total is element 0 of getDialogs, the server's dialog count.
		int n=DialogsActivity.dialogs.size(), total=((JSONArray)call("messages.getDialogs", 1)).getInt(0);
		// "No" sends nothing
		d.onItemLongClick(list, null, row(d, 8), 0);
		// The first item of the long-press menu asks for deletion, and the confirmation dialog
		// follows.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// After the negative button, the looper is idled so that any request it had queued would
		// have run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, DialogsActivity.dialogs.size());
		assertEquals(total, ((JSONArray)call("messages.getDialogs", 1)).getInt(0));
		// Yes: gone from the list and the server
		d.onItemLongClick(list, null, row(d, 8), 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()==n-1);
		assertEquals(-1, row(d, 8));
		assertEquals(total-1, ((JSONArray)call("messages.getDialogs", 1)).getInt(0));
	}

	@Test
	public void searchTexts() throws Exception {
		DialogsActivity d=refreshed();
		AutoCompleteTextView edit=d.findViewById(R.id.search_edit);
		edit.setText("tent");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search is sent only on the IME search action; exactly one message matches "tent".
		TestEnv.idleUntil(() -> DialogsActivity.searchResults.size()==1);
		RefreshableListView list=ReflectionHelpers.getField(d, "list");
		// The first result sits right after the list's headers.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent i=TestEnv.nextStarted();
		assertEquals(6, i.getIntExtra("msg_id", 0));
		MessageViewActivity mv=Robolectric.buildActivity(MessageViewActivity.class, i).setup().get();
		// The message loads asynchronously, so the test waits for its MessageView before reading
		// the texts.
		TestEnv.idleUntil(() -> !TestEnv.findAll(mv.getWindow().getDecorView(), MessageView.class).isEmpty());
		assertTrue(TestEnv.texts(mv.getWindow().getDecorView()).contains("Who brings the tent?"));
	}

	@Test
	public void autocomplete() throws Exception {
		DialogsActivity d=refreshed();
		friendsLoaded();
		AutoCompleteTextView edit=d.findViewById(R.id.search_edit);
		// the screen in front, as on a phone: its window shown and focused, and the field focused (only then the drop-down shows)
		main.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		main.windowFocusChanged(true);
		edit.requestFocus();
		// typed in Cyrillic, the friend is found by the Latin spelling; the server adds the chat
		edit.setText("\u0431\u043e\u0440\u0438\u0441");
		ListAdapter ac=edit.getAdapter();
		// Item ids are peer ids: 2 is the friend, and 2000000001 is chat 1.
		TestEnv.idleUntil(() -> ac.getCount()>0 && ac.getItemId(0)==2 && edit.isPopupShowing());
		edit.setText("week");
		TestEnv.idleUntil(() -> ac.getCount()==2);
		// For "week" the server's chat comes first, and the second entry carries id -1.
		assertEquals(2000000001, ac.getItemId(0));
		assertEquals(-1, ac.getItemId(1));
		// The listener is called directly with the chat's id; the title extra must equal the
		// chat's title on the server.
		edit.getOnItemClickListener().onItemClick(null, null, 0, 2000000001);
		Intent i=TestEnv.nextStarted();
		assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2000000001, i.getIntExtra("peerID", 0));
		assertEquals(((JSONObject)call("messages.getChat", 1, "chat_id", "1")).getString("title"), i.getStringExtra("title"));
	}

	/** The own friend list, as the start loads it. */
	private void friendsLoaded(){
		// The list is cleared so that the wait ends only when updateInfo has loaded it again.
		Global.friends=null;
		NetworkStateReceiver.updateInfo(RuntimeEnvironment.getApplication());
		TestEnv.idleUntil(() -> Global.friends!=null);
	}

	/** The friend picker of the write button: ticks those uids, presses the bottom button and hands the result on. */
	private void pick(DialogsActivity d, int... uids){
		((ViewGroup)d.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
		// The picker is started from the MainActivity that hosts the tab, so its intent is taken
		// from there.
		Intent i=shadowOf(main.get()).getNextStartedActivityForResult().intent;
		FriendsActivity f=Robolectric.buildActivity(FriendsActivity.class, i).setup().get();
		FriendListView v=TestEnv.findAll(f.getWindow().getDecorView(), FriendListView.class).get(0);
		RefreshableListView list=ReflectionHelpers.getField(v, "list");
		shadowOf(Looper.getMainLooper()).idle();
		// Each uid is found by adapter item id, scrolled into view and idled so that its row
		// exists, then clicked through its on-screen child at pos minus the first visible
		// position. A uid not in the list is silently passed over.
		for(int uid:uids)
			for(int pos=0;pos<list.getAdapter().getCount();pos++)
				if(list.getAdapter().getItemId(pos)==uid){
					list.setSelection(pos);
					shadowOf(Looper.getMainLooper()).idle();
					list.performItemClick(list.getChildAt(pos-list.getFirstVisiblePosition()), pos, uid);
					break;
				}
		Button btn=TestEnv.findAll(f.getWindow().getDecorView(), Button.class).get(0);
		// The bottom button reads "create chat" for more than one uid and "open conversation" for
		// one.
		assertEquals(f.getString(uids.length>1 ? R.string.create_chat : R.string.open_conversation), btn.getText().toString());
		btn.performClick();
		// The picker finishes by itself after the button; its result code and intent are then
		// handed to the tab's onActivityResult with request code 100.
		TestEnv.idleUntil(() -> f.isFinishing());
		ReflectionHelpers.callInstanceMethod(d, "onActivityResult", ClassParameter.from(int.class, 100),
			ClassParameter.from(int.class, shadowOf(f).getResultCode()), ClassParameter.from(Intent.class, shadowOf(f).getResultIntent()));
	}

	@Test
	public void writeToOneOrMany() throws Exception {
		DialogsActivity d=refreshed();
		friendsLoaded();
		// one friend: the chat with her
		pick(d, 6);
		Intent i=TestEnv.nextStarted();
		assertEquals(6, i.getIntExtra("peerID", 0));
		// three: a new chat on the server, at the top of the list
		pick(d, 2, 4, 6);
		i=TestEnv.nextStarted();
		int peer=i.getIntExtra("peerID", 0);
		// A new chat gets a peer above chat 1's 2000000001, and its chat id is peer minus
		// 2000000000.
		assertTrue(peer>2000000001);
		assertEquals(peer, DialogsActivity.dialogs.get(0).profile.uid);
		JSONObject chat=(JSONObject)call("messages.getChat", 1, "chat_id", ""+(peer-2000000000));
		// Three picked friends give a chat of 4 users.
		assertEquals(4, chat.getJSONArray("users").length());
	}

	@Test
	public void manageChat() throws Exception {
		DialogsActivity d=refreshed();
		RefreshableListView dl=ReflectionHelpers.getField(d, "list");
		dl.performItemClick(null, row(d, 2000000001), 0);
		ChatActivity chat=Robolectric.buildActivity(ChatActivity.class, TestEnv.nextStarted()).setup().get();
		((ViewGroup)chat.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
		Intent i=TestEnv.nextStarted();
		assertEquals(UserListActivity.TYPE_CHAT_MEMBERS, i.getIntExtra("type", 0));
		UserListActivity u=Robolectric.buildActivity(UserListActivity.class, i).setup().get();
		ListView list=TestEnv.findAll(u.getWindow().getDecorView(), ListView.class).get(0);
		EditText title=u.findViewById(R.id.chat_title_edit);
		TestEnv.idleUntil(() -> title.getText().length()>0);
		// members is the adapter count less one entry that is not a member.
		int members=list.getAdapter().getCount()-1;
		// an empty title is refused
		title.setText("");
		// With an empty title, the screen refuses at once with a toast and sends nothing.
		u.findViewById(R.id.chat_title_save_btn).performClick();
		assertEquals(u.getString(R.string.enter_chat_title), ShadowToast.getTextOfLatestToast());
		title.setText("Weekend");
		u.findViewById(R.id.chat_title_save_btn).performClick();
		TestEnv.idleUntil(() -> u.getString(R.string.chat_title_change_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Weekend", ((JSONObject)call("messages.getChat", 1, "chat_id", "1")).getString("title"));
		// The renamed chat's title also shows in the static dialogs list as the peer's fullName.
		assertEquals("Weekend", DialogsActivity.dialogs.get(row(d, 2000000001)-dl.getHeaderViewsCount()).profile.fullName);
		// add a member: one already there is refused, a new one joins
		invite(u, 2, "Boris Lind");
		assertEquals(u.getString(R.string.user_already_in_chat, "Boris Lind"), ShadowToast.getTextOfLatestToast());
		invite(u, 6, "Felix Hart");
		TestEnv.idleUntil(() -> list.getAdapter().getCount()-1==members+1);
		assertEquals(members+1, ((JSONObject)call("messages.getChat", 1, "chat_id", "1")).getJSONArray("users").length());
		// remove him again, after the confirmation
		shadowOf(Looper.getMainLooper()).idle();
		// The child at index members is the last row, which is the member just added.
		View row=list.getChildAt(members);
		row.findViewById(R.id.flist_item_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil(() -> list.getAdapter().getCount()-1==members);
		assertEquals(members, ((JSONObject)call("messages.getChat", 1, "chat_id", "1")).getJSONArray("users").length());
	}

	private ChatActivity chat(int peer, String title){
		ChatActivity c=Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
			.putExtra("peerID", peer).putExtra("title", title)).setup().get();
		// The helper waits for at least one bubble and for loading to finish, so a caller can
		// search the bubbles at once.
		TestEnv.idleUntil(() -> ((ViewGroup)c.findViewById(R.id.chat_scroll)).getChildCount()>0 && !(Boolean)ReflectionHelpers.getField(c, "loading"));
		return c;
	}

	/** The views of that message's bubble in the chat, by its text. */
	private static View bubble(ChatActivity c, String text){
		// The search covers every MessageView in the chat's scroll view; null means no bubble
		// shows that text.
		for(MessageView v:TestEnv.findAll(c.findViewById(R.id.chat_scroll), MessageView.class))
			if(TestEnv.texts(v).contains(text))
				return v;
		return null;
	}

	@Test
	public void messageContent() throws Exception {
		// the 2nd of two photos: the viewer at index 1, no bottom bar
		View v=bubble(chat(2, "Boris Lind"), "Photos from last time");
		// The second RoundedImageView in the bubble is the second photo.
		TestEnv.findAll(v, RoundedImageView.class).get(1).performClick();
		Intent i=TestEnv.nextStarted();
		assertEquals(PhotoViewerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("photo_index", 0));
		assertTrue(i.getBooleanExtra("hide_bottombar", false));
		// a location gives its geo: link; an audio goes to the player
		v=bubble(chat(3, "Clara Moss"), "recorded it here");
		// The first image of Clara's message is the location's map.
		TestEnv.findAll(v, RoundedImageView.class).get(0).performClick();
		assertEquals("geo:59.95,30.32?z=18&q=59.95%2C30.32", TestEnv.nextStarted().getDataString());
		// The audio's control is found by its AudioAttachment tag; clicking it starts the player
		// service instead of an activity.
		for(TextView t:TestEnv.findAll(v, TextView.class))
			if(t.getTag() instanceof AudioAttachment)
				t.performClick();
		Intent play=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(1, play.getIntExtra("action", 0));
		// AudioFile is compared with equals against the file the service was started with.
		assertEquals(new AudioFile(4, 3, null, null, 0, null), play.getParcelableExtra("file"));
		// forwarded messages: fetched on the first tap, kept for the second
		v=bubble(chat(4, "Daniel Reed"), "See what Boris wrote");
		TextView fwd=null;
		// The forwarded-messages control is the TextView tagged "fwd".
		for(TextView t:TestEnv.findAll(v, TextView.class))
			if("fwd".equals(t.getTag()))
				fwd=t;
		fwd.performClick();
		// The first tap needs a server fetch, so the test waits for the dialog to show and hold
		// the forwarded text.
		TestEnv.idleUntil(() -> ShadowDialog.getLatestDialog()!=null && ShadowDialog.getLatestDialog().isShowing() && TestEnv.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Saturday"));
		ShadowDialog.getLatestDialog().dismiss();
		fwd.performClick();
		// The second tap is checked without any wait, because the forwarded messages are already
		// kept.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(TestEnv.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Photos from last time"));
	}

	/** The friend picker's answer, as FriendsActivity.onSelect gives it. */
	private void invite(UserListActivity u, int uid, String name){
		// Only uid and fullName are set, and the profile is passed as a Parcelable the way the
		// picker returns it.
		UserProfile p=new UserProfile();
		p.uid=uid;
		p.fullName=name;
		ReflectionHelpers.callInstanceMethod(u, "onActivityResult", ClassParameter.from(int.class, 432890),
			ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().putExtra("profile", (Parcelable)p)));
	}
}
