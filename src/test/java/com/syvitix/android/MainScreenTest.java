/*
 * Drives the phone and tablet main screens under Robolectric against the stub server: sign-in and
 * session restore, the tab bar with its long-poll badges, the left menu, the options menu with
 * exit, and the tablet layout across orientation changes. Each test begins from a cold start. The
 * helpers at the end simulate gestures and read the menu. They always look at
 * MenuListView.lastInstance, the menu built most recently. touch keeps the gesture's down time in
 * a static field, so an ACTION_DOWN must come before the moves and the up of the same gesture.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.ui.MenuOverlayView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start and the main screen: sign-in, tab bar, left menu, options menu, tablet layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers="w360dp-h640dp-port")
public class MainScreenTest {
	/**
	 * Order matters: the tablet test checks the first eight entries and the last three (Settings,
	 * About, Exit) separately.
	 */
	static final List<String> SECTIONS=Arrays.asList("News", "Messages", "Friends", "Communities", "Photos", "Videos", "Music", "Bookmarks", "Settings", "About", "Exit");

	@Before
	public void setUp(){
		TestEnv.server();
		// Resets the app before each test. The restore test calls it again partway through to
		// model a new process.
		TestEnv.coldStart();
	}

	@Test
	public void signInLandsOnNewsAndRestartRestoresTheSession(){
		MainActivity main=TestEnv.launch(null).get();
		// With no session, MainActivity asks for AuthActivity with startActivityForResult. The
		// test builds that activity from the same intent, because Robolectric does not start it.
		Intent auth=shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
		final AuthActivity a=Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
		((EditText)a.findViewById(R.id.auth_login)).setText("anna@example.com");
		((EditText)a.findViewById(R.id.auth_pass)).setText("wrong");
		a.findViewById(R.id.auth_btn).performClick();
		// The wait ends once the latest dialog is no longer the progress dialog, which means the
		// failed sign-in has shown its error.
		TestEnv.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(a.getString(R.string.auth_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
		((EditText)a.findViewById(R.id.auth_pass)).setText("anna-pass");
		a.findViewById(R.id.auth_btn).performClick();
		TestEnv.idleUntil(() -> a.isFinishing());
		// The result of the finished AuthActivity is handed back to MainActivity by hand.
		shadowOf(main).receiveResult(auth, shadowOf(a).getResultCode(), null);
		assertNews(main);
		TestEnv.idleUntil(() -> a.getSharedPreferences((String)null, 0).contains("username"));
		openMenu(main);
		// The menu's profile row carries the stored photo URL as its icon's tag.
		assertEquals(main.getSharedPreferences((String)null, 0).getString("userphoto", null), menuRow("Anna Berg").findViewById(R.id.leftmenu_icon).getTag());

		// a new process: the session comes back without the sign-in
		TestEnv.coldStart();
		MainActivity restarted=TestEnv.launch(null).get();
		// After the restart exactly one activity is started, WelcomeActivity, and the user id
		// comes back as 1 without signing in.
		assertEquals(WelcomeActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(restarted).getNextStartedActivity());
		assertEquals(1, Global.uid);
		assertNews(restarted);
	}

	static void assertNews(final MainActivity main){
		assertTrue(main.getCurrentActivity() instanceof NewsfeedActivity);
		TestEnv.idleUntil(() -> !TestEnv.findAll(main.getCurrentActivity().getWindow().getDecorView(), NewsItemView.class).isEmpty());
	}

	@Test
	public void tabsOpenTheirScreensAndShowTheLongPollCounts(){
		TestEnv.signIn(1);
		MainActivity main=TestEnv.launch(null).get();
		final ExtendedTabBar tabbar=TestEnv.findAll(main.getWindow().getDecorView(), ExtendedTabBar.class).get(0);
		Class<?>[] screens={NewsfeedActivity.class, DialogsActivity.class, WallActivity.class, AudioListActivity.class, FriendsActivity.class};
		// The loop goes from the last tab to the first. Because News is already shown, every tap,
		// the first one included, moves to a different screen.
		for(int i=screens.length-1;i>=0;i--){
			// the middle of tab i: 60dp tabs 1.5dp apart, centred on the bar
			float d=Global.displayDensity, x=(tabbar.getWidth()-309*d)/2+(1.5f+i*61.5f+30)*d;
			// A down followed by an up 50ms later, 24dp above the bar's bottom, counts as a tap.
			touch(tabbar.getTabsView(), MotionEvent.ACTION_DOWN, x, tabbar.getHeight()-24*d, 0);
			touch(tabbar.getTabsView(), MotionEvent.ACTION_UP, x, tabbar.getHeight()-24*d, 50);
			assertEquals(screens[i], main.getCurrentActivity().getClass());
		}
		// the long poll (running since the sign-in) counts anna's 2 unread messages and 1 friend request
		ServiceController<LongPollService> longPoll=Robolectric.buildService(LongPollService.class).create();
		try{
			// Tab 1 (Messages) must show 2 and tab 4 (Friends) must show 1.
			TestEnv.idleUntil(() -> "2".equals(TestEnv.badge(main, 1)) && "1".equals(TestEnv.badge(main, 4)));
			// Large counts are abbreviated, so 12500 shows as "12K". A count of 0 removes the
			// badge, which reads as null.
			Global.longPoll.setNumUnread(12500);
			assertEquals("12K", TestEnv.badge(main, 1));
			Global.longPoll.setNumUnread(0);
			assertNull(TestEnv.badge(main, 1));
		}finally{
			// The service is destroyed in finally so it does not outlive a failed assertion.
			longPoll.destroy();
		}
		// A "tab" extra of 4 opens the Friends screen straight away.
		assertEquals(FriendsActivity.class, TestEnv.launch(new Intent().putExtra("tab", 4)).get().getCurrentActivity().getClass());
	}

	@Test
	public void leftMenuOpensItsSectionsAndBackClosesIt(){
		TestEnv.signIn(1);
		final MainActivity main=TestEnv.launch(null).get();
		ServiceController<LongPollService> longPoll=Robolectric.buildService(LongPollService.class).create();
		try{
			openMenu(main);
			// The wait covers two things: all section rows are present, and the Messages counter
			// is visible.
			TestEnv.idleUntil(() -> menuTexts().containsAll(SECTIONS) && menuRow("Messages").findViewById(R.id.leftmenu_counter).isShown());
			assertEquals("2", ((TextView)menuRow("Messages").findViewById(R.id.leftmenu_counter)).getText().toString());
		}finally{
			longPoll.destroy();
		}
		// Back closes the menu and stays on the screen
		Activity shown=main.getCurrentActivity();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Gives the menu's closing animation 400ms before checking that it is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(MenuListView.lastInstance.isShown());
		assertFalse(main.isFinishing());
		assertSame(shown, main.getCurrentActivity());

		String[] rows={"Communities", "Photos", "Videos", "Bookmarks"};
		Class<?>[] screens={GroupsActivity.class, PhotoAlbumListActivity.class, VideoListActivity.class, FaveActivity.class};
		// The menu is reopened on each pass, because picking a row closes it.
		for(int i=0;i<rows.length;i++){
			openMenu(main);
			clickRow(rows[i]);
			assertEquals(screens[i], main.getCurrentActivity().getClass());
			assertFalse(MenuListView.lastInstance.isShown());
		}
		// the Friends row opens the tab; pulled down, it loads the friends: the menu then has them
		openMenu(main);
		clickRow("Friends");
		assertEquals(FriendsActivity.class, main.getCurrentActivity().getClass());
		((FriendsActivity)main.getCurrentActivity()).onRefresh();
		TestEnv.idleUntil(() -> Global.friends!=null && Global.friends.size()>0);
		openMenu(main);
		TestEnv.idleUntil(() -> menuTexts().contains("Boris Lind"));
		clickRow("Boris Lind");
		// The friend row opens a wall screen whose wall_id is that friend's id from the stub data.
		assertEquals(2, main.getCurrentActivity().getIntent().getIntExtra("wall_id", 0));
	}

	@Test
	public void optionsMenuOpensSettingsShowsAboutAndExits() throws Exception{
		TestEnv.signIn(1);
		MainActivity main=TestEnv.launch(null).get();
		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.main_menu_about);
		String about=shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The About dialog's text must contain both strings checked here.
		assertTrue(about, about.contains("1.0") && about.contains("1"));

		ServiceController<AudioPlayerService> player=Robolectric.buildService(AudioPlayerService.class).create();
		NotificationManager nm=(NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);
		// This notification is posted so the check further down can show that exit clears all
		// notifications.
		nm.notify(10, new android.app.Notification());
		// the app ends its process after stopping the player: that exit is caught here
		final CountDownLatch exit=new CountDownLatch(1);
		// TestEnv.trapExit lets the app's process exit be caught through the latch instead of
		// ending the test JVM. The manager it returns is put back in finally.
		SecurityManager sm=TestEnv.trapExit(exit);
		try{
			shadowOf(main).clickMenuItem(R.id.main_menu_exit);
			assertTrue(exit.await(10, TimeUnit.SECONDS));
		}finally{
			System.setSecurityManager(sm);
		}
		// Exit stops LongPollService, finishes the activity, cancels the notifications and lets
		// the player stop itself.
		assertEquals(LongPollService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals(0, shadowOf(nm).size());
		assertTrue(shadowOf(player.get()).isStoppedBySelf());
	}

	@Test
	@Config(qualifiers="w960dp-h600dp-xlarge-land")
	public void tabletShowsTheSameSectionsInItsMenu(){
		TestEnv.signIn(1);
		MainActivity main=TestEnv.launch(null).get();
		// With tablet qualifiers MainActivity finishes and starts TabletMainActivity, which is
		// built here from that intent.
		assertTrue(main.isFinishing());
		ActivityController<TabletMainActivity> c=Robolectric.buildActivity(TabletMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		final TabletMainActivity tablet=c.get();
		TestEnv.idleUntil(() -> menuTexts().containsAll(SECTIONS));
		clickRow("Communities");
		assertEquals(GroupsActivity.class, tablet.getCurrentActivity().getClass());
		// a community opened there is a page over the section, which Back pops
		ListView groups=TestEnv.find(tablet.getCurrentActivity().getWindow().getDecorView(), ListView.class);
		TestEnv.idleUntil(() -> groups.getCount()>groups.getHeaderViewsCount());
		// Clicks the first real row, skipping the list's header views.
		groups.performItemClick(null, groups.getHeaderViewsCount(), groups.getItemIdAtPosition(groups.getHeaderViewsCount()));
		TestEnv.idleUntil(() -> tablet.getCurrentActivity() instanceof WallActivity);
		// Back as Android's Activity runs it (Robolectric's onBackPressed only finishes)
		Shadow.directlyOn(tablet, Activity.class, "onBackPressed");
		TestEnv.idleUntil(() -> tablet.getCurrentActivity() instanceof GroupsActivity);
		assertFalse(tablet.isFinishing());
		// portrait: no docked menu; the "Menu" button of the title opens it as a popup
		RuntimeEnvironment.setQualifiers("+port");
		// configurationChange applies the new qualifiers, and the looper is then idled so the
		// layout settles before the checks.
		c.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MenuListView.lastInstance.isShown());
		List<TextView> buttons=menuButtons(tablet);
		assertEquals(1, buttons.size());
		buttons.get(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// with the communities now cached, the last rows show at the list's end
		TestEnv.idleUntil(() -> menuTexts().containsAll(SECTIONS.subList(0, 8)));
		// Only the rows on screen are built, so the list is scrolled to its end to make the last
		// three sections appear.
		MenuListView.lastInstance.list.setSelection(MenuListView.lastInstance.list.getCount()-1);
		TestEnv.idleUntil(() -> menuTexts().containsAll(SECTIONS.subList(8, 11)));
		// back in landscape the menu docks again and the section hides its button
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MenuListView.lastInstance.isShown());
		assertEquals(0, menuButtons(tablet).size());
	}

	/** The shown "Menu" buttons in the tablet's title bars. */
	static List<TextView> menuButtons(TabletMainActivity tablet){
		List<TextView> buttons=new ArrayList<TextView>();
		// Counts only the shown TitleBarButtons whose text is the "Menu" string. Hidden copies in
		// the layout are ignored.
		for(TextView t:TestEnv.findAll(tablet.getWindow().getDecorView(), TitleBarButton.class))
			if(t.isShown() && t.getText().toString().equals(tablet.getString(R.string.menu)))
				buttons.add(t);
		return buttons;
	}

	/** Drags the content to the right, as a finger opening the left menu. */
	static void openMenu(MainActivity main){
		MenuOverlayView overlay=TestEnv.findAll(main.getWindow().getDecorView(), MenuOverlayView.class).get(0);
		// A drag from x=20 to x=270 at y=300 in 50px steps 30ms apart, lifted at 300ms, is enough
		// to open the menu.
		touch(overlay, MotionEvent.ACTION_DOWN, 20, 300, 0);
		for(int i=1;i<=5;i++)
			touch(overlay, MotionEvent.ACTION_MOVE, 20+i*50, 300, i*30);
		touch(overlay, MotionEvent.ACTION_UP, 270, 300, 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(MenuListView.lastInstance.isShown());
	}

	/**
	 * Set by ACTION_DOWN and reused by the later events so they all form one gesture.
	 */
	static long downTime;

	static void touch(View v, int action, float x, float y, long after){
		if(action==MotionEvent.ACTION_DOWN)
			downTime=SystemClock.uptimeMillis();
		// Each event's time is downTime plus after, which sets the gesture's speed.
		v.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime+after, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the left menu's row with that text; the menu closes as it opens the screen. */
	static void clickRow(String text){
		View row=menuRow(text);
		ListView list=MenuListView.lastInstance.list;
		// Takes the position from the row view itself, so the click hits the row that was found.
		list.performItemClick(row, list.getPositionForView(row), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	static View menuRow(String text){
		for(TextView t:TestEnv.findAll(MenuListView.lastInstance, TextView.class))
			if(t.getText().toString().equals(text))
				return (View)t.getParent();
		throw new AssertionError("no row "+text+" in "+menuTexts());
	}

	static List<String> menuTexts(){
		List<String> r=new ArrayList<String>();
		for(TextView t:TestEnv.findAll(MenuListView.lastInstance, TextView.class))
			if(t.isShown())
				r.add(t.getText().toString());
		return r;
	}
}
