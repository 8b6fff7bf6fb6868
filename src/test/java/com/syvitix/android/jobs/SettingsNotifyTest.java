/*
 * Robolectric tests of the settings screens, real-time counters, message notifications and
 * birthday reminders, each run against the stub server after a cold start with user 1 signed in.
 * click simulates a tap on a preference row through the list adapter, yes presses the positive
 * button of the latest alert dialog, and settings opens SettingsActivity the way MainActivity's
 * menu starts it for a result. The settings screen is built separately from MainActivity, so each
 * result is handed back with receiveResult using the settings activity's own intent and result
 * code. Several tests change static state (MainActivity.updateInterval,
 * NetworkStateReceiver.disableBigImages, ImageCache.cacheDir, Global.friends), and some of them
 * reset it at the end.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.syvitix.android.*;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/** Settings, advanced settings, real-time counters and notifications, birthday reminders. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNotifyTest {
	/**
	 * JUnit builds a new instance for each test, so these are looked up afresh each time.
	 */
	Application app=RuntimeEnvironment.getApplication();
	NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	ApiServer server;

	@Before
	public void setUp(){
		// The server is reset first, then the cold start, then the sign-in; the tests assume this
		// order.
		server=TestEnv.server();
		TestEnv.coldStart();
		TestEnv.signIn(1);
	}

	/** A tap on the preference's row, as the list hands it on. */
	static void click(PreferenceActivity a, String key){
		ListView lv=a.getListView();
		Preference p=a.findPreference(key);
		// Looks for the adapter position whose item is the same Preference object. An unknown key
		// matches no row and clicks nothing.
		for(int i=0;i<lv.getAdapter().getCount();i++)
			if(lv.getAdapter().getItem(i)==p)
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void yes(){
		// Needs an alert dialog to have been shown, otherwise getLatestAlertDialog returns null
		// and this throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Menu, Settings (request 103): the screen opened for the result, built as Android would. */
	static SettingsActivity settings(MainActivity main){
		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		// The same intent is used to build the screen below, so s.getIntent() later matches the
		// request when the result is passed back.
		Intent i=shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
	}

	@Test
	public void settingsResortTheFriendsAndSignOutLeadsToSignIn(){
		NetworkStateReceiver.updateInfo(app);
		// The friend list must be loaded before the friends tab is opened.
		TestEnv.idleUntil(() -> Global.friends!=null);
		ActivityController<MainActivity> c=TestEnv.launch(null);
		MainActivity main=c.get();
		main.setTab(4);
		FriendsActivity friends=(FriendsActivity)main.getCurrentActivity();
		SettingsActivity s=settings(main);
		// MainActivity is paused while the preferences change and resumed after the result, as it
		// would be behind the settings screen.
		c.pause();
		((ListPreference)s.findPreference("friendsOrder")).setValue("lastname");
		((ListPreference)s.findPreference("updateInterval")).setValue("600000");
		((CheckBoxPreference)s.findPreference("bigImagesMobile")).setChecked(false);
		s.finish();
		// on a 3G network (as the phones of its time name it)
		NetworkInfo g3=ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(g3, "mTypeName", "mobile");
		ReflectionHelpers.setField(g3, "mSubtypeName", "UMTS");
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(g3);
		shadowOf(main).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), null);
		c.resume();
		// The interval value chosen in the list is expected to reach MainActivity's static field
		// unchanged.
		assertEquals(600000, MainActivity.updateInterval);
		// bigImagesMobile was turned off and the network is mobile, so big images are expected to
		// be disabled.
		assertTrue(NetworkStateReceiver.disableBigImages);
		// Reset so the static flag does not carry into later tests.
		NetworkStateReceiver.disableBigImages=false;
		// by last name, the five first hints above them
		List<String> sorted=List.of("#Important friends", "Boris Lind", "Clara Moss", "Daniel Reed", "Eva Stone", "Felix Hart",
			"#All friends", "Felix Hart", "Boris Lind", "Clara Moss", "Daniel Reed", "Eva Stone");
		try{
			TestEnv.idleUntil(() -> FriendsJobsTest.lists(friends).stream().anyMatch(l -> FriendsJobsTest.rows(l).equals(sorted)));
		}catch(AssertionError x){
			// On timeout, rethrows with the rows of every list so the failure shows what was
			// actually displayed.
			throw new AssertionError(FriendsJobsTest.lists(friends).stream().map(FriendsJobsTest::rows).toList().toString());
		}

		// sign-out: the app restarts on the sign-in screen
		s=settings(main);
		click(s, "logOut");
		// Sign-out asks for confirmation first; the settings screen finishes once it is given.
		yes();
		assertTrue(s.isFinishing());
		shadowOf(main).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), null);
		assertTrue(main.isFinishing());
		// The session id must be gone from the stored preferences.
		assertNull(app.getSharedPreferences((String)null, 0).getString("sid", null));
		Intent restart=shadowOf(main).getNextStartedActivity();
		MainActivity again=Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		// The restart intent builds a fresh MainActivity, which with no session starts
		// AuthActivity for a result.
		assertEquals(AuthActivity.class.getName(), shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers="large-qwerty")
	public void advancedSettingsClearTheCachesAndMoveTheImageCache(){
		SettingsActivity s=Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(s, "advanced");
		// Built from the intent the advanced row started.
		final SettingsAdvancedActivity a=Robolectric.buildActivity(SettingsAdvancedActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// a QWERTY keyboard and a large screen offer send by Enter and the tablet layout
		assertNotNull(a.findPreference("sendByEnter"));
		assertNotNull(a.findPreference("forceTabletUI"));
		final String url=server.base()+"/img/kept.png";
		// Fills the image cache with one image from the stub server so there is something to
		// clear.
		assertNotNull(ImageCache.get(url));
		click(a, "clearImageCache");
		// Waits for both the removal and the progress dialog to close.
		TestEnv.idleUntil(() -> !ImageCache.isInCache(url) && !ShadowDialog.getLatestDialog().isShowing());

		click(a, "clearAudioCache");
		yes();
		TestEnv.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A successful audio clear is detected by a broadcast carrying reload_cached_list=true.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getBooleanExtra("reload_cached_list", false)));

		// a new place: Back clears the old one first
		ImageCache.get(url);
		File old=ImageCache.cacheDir;
		((ListPreference)a.findPreference("imgCacheLocation")).setValue("external");
		a.finish();
		// finish() is held back right after the change; the screen only finishes once the old
		// cache has been cleared.
		assertFalse(a.isFinishing());
		TestEnv.idleUntil(() -> a.isFinishing());
		assertEquals(0, old.list().length);
		assertEquals(new File(app.getExternalCacheDir(), "images"), ImageCache.cacheDir);
		// Reset so later tests do not inherit the external cache location.
		ImageCache.cacheDir=null;
	}

	@Test
	public void aNewMessageRaisesTheBadgeAndItsNotificationOpensTheMessages() throws Exception{
		// a start with a session: the long poll comes up with the user's info
		NetworkStateReceiver.updateInfo(app);
		MainActivity main=TestEnv.launch(null).get();
		// Services started here are destroyed in the finally block so they do not outlive the
		// test.
		List<ServiceController<? extends Service>> services=TestEnv.startServices();
		try{
			// The badge at index 1 must show 2 before a message is sent.
			TestEnv.idleUntil(() -> "2".equals(TestEnv.badge(main, 1)));
			server.call("messages.send", Map.of("uid", "1", "message", "See you at eight?"), 2);
			// A message sent as user 2 to user 1 should raise the badge to 3 and post notification
			// 10.
			TestEnv.idleUntil(() -> "3".equals(TestEnv.badge(main, 1)) && shadowOf(nm).getNotification(10)!=null);
			assertTrue(main.getCurrentActivity() instanceof NewsfeedActivity);
			// The notification's PendingIntent is unwrapped to the intent it saved and used to
			// build a new MainActivity, as a tap would.
			Intent tap=shadowOf(shadowOf(nm).getNotification(10).contentIntent).getSavedIntent();
			MainActivity opened=Robolectric.buildActivity(MainActivity.class, tap).setup().get();
			assertTrue(opened.getCurrentActivity() instanceof DialogsActivity);
			// the list reloads itself once it is laid out
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TestEnv.idleUntil(() -> DialogsActivity.dialogs.size()>0 && "See you at eight?".equals(DialogsActivity.dialogs.get(0).lastMessage));
			assertEquals(2, DialogsActivity.dialogs.get(0).profile.uid);
			// Opening the messages should clear their notification.
			assertNull(shadowOf(nm).getNotification(10));
		}finally{
			for(ServiceController<? extends Service> sc:services)
				sc.destroy();
		}
	}

	@Test
	public void withTheSettingOnTheDailyAlarmRemindsOfAFriendsBirthday() throws Exception{
		Calendar today=Calendar.getInstance();
		// User 2's birthdate is set to today's day and month in 1990, holding server.state's lock
		// while editing it.
		synchronized(server.state){
			server.state.user(2).put("bdate", today.get(Calendar.DAY_OF_MONTH)+"."+(today.get(Calendar.MONTH)+1)+".1990");
		}
		NetworkStateReceiver.updateInfo(app);
		TestEnv.idleUntil(() -> Global.friends!=null);
		// The preference is set before launch because the alarm is scheduled at start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifyBDays", true).commit();
		MainActivity main=TestEnv.launch(null).get();
		ShadowAlarmManager alarms=shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm=alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar midnight=Calendar.getInstance();
		midnight.setTimeInMillis(alarm.getTriggerAtMs());
		// The first trigger must fall on local midnight (0 minutes past 00:00) within the next 24
		// hours, repeating daily.
		assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY)*60+midnight.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs()>System.currentTimeMillis() && alarm.getTriggerAtMs()<=System.currentTimeMillis()+AlarmManager.INTERVAL_DAY);
		// Fires the alarm's PendingIntent directly instead of waiting for the time to pass.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification n=shadowOf(nm).getNotification(20);
		// The age in the text is the current year minus 1990.
		assertEquals("Today is the birthday of Boris Lind (turns "+(today.get(Calendar.YEAR)-1990)+")", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// the left menu's reminder row, second, opens his wall in the app
		MenuListView.lastInstance.updateList();
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu=MenuListView.lastInstance.list;
		// headerViewsCount+1 is the second row after the headers; no item view is needed for the
		// click.
		menu.performItemClick(null, menu.getHeaderViewsCount()+1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentActivity() instanceof WallActivity);
		assertEquals("vkontakte://profile/2", main.getCurrentActivity().getIntent().getDataString());

		// turned off: the next start cancels it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifyBDays", false).commit();
		TestEnv.launch(null);
		// With the setting off, a fresh launch must leave no scheduled alarm.
		assertNull(alarms.getNextScheduledAlarm());
	}
}
