/*
 * Drives three of the app's background jobs under Robolectric against the stub API server: the
 * long-poll service, the upload service and the birthday receiver. Each test signs in and starts
 * its job as Android would. It then runs the main looper through TestEnv.idleUntil until the
 * expected broadcast or counter appears. Broadcasts are caught by receivers from listen(), and
 * notifications are read from the shadow NotificationManager. server.call reads the stub's state
 * back directly to confirm what a job changed.
 */
package com.syvitix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.syvitix.android.cache.FriendsCache;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.ApiServer;

/** The background jobs: new messages through the long poll, uploads, birthday reminders. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	Application app=RuntimeEnvironment.getApplication();
	NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** The broadcasts of that action that a screen registered with the app's permission gets. */
	List<Intent> listen(String action){
		final List<Intent> got=new CopyOnWriteArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver(){
			public void onReceive(Context c, Intent i){
				got.add(i);
			}
		}, new IntentFilter(action), "su.ynd.vk2.permission.ACCESS_DATA", null);
		return got;
	}

	@Test
	public void longPollTurnsAMessageIntoBroadcastCounterAndNotification() throws Exception{
		ApiServer server=TestEnv.server();
		TestEnv.signIn(1);
		// The counter is static and can keep a value from earlier tests in this process. Zeroing
		// it makes the wait below depend only on what the service gets from the server.
		LongPollService.numNewMessages=0;
		List<Intent> got=listen("com.syvitix.android.NEW_MESSAGE");
		ServiceController<LongPollService> sc=Robolectric.buildService(LongPollService.class).create();
		try{
			// connected: the counters come from the server
			int unread=((JSONObject)server.call("getCounters", Map.of(), 1)).getInt("messages");
			TestEnv.idleUntil(() -> LongPollService.numNewMessages==unread);
			// A new message to user 1; the peer_id checked below shows it as coming from user 2.
			server.call("messages.send", Map.of("uid", "1", "message", "Are you there?"), 2);
			// Both must hold together: exactly one broadcast, and the counter up by exactly one.
			TestEnv.idleUntil(() -> got.size()==1 && LongPollService.numNewMessages==unread+1);
			assertEquals(2, got.get(0).getIntExtra("peer_id", 0));
			// The default of true makes this check fail if the extra is missing.
			assertFalse(got.get(0).getBooleanExtra("is_out", true));
			Message m=got.get(0).getParcelableExtra("message");
			assertEquals("Are you there?", m.text);
			assertFalse(m.readState);
			// Notification 10 carries the sender's name and text as its ticker, and the new total
			// as its text.
			Notification n=shadowOf(nm).getNotification(10);
			assertEquals("Boris Lind: Are you there?", n.tickerText.toString());
			assertEquals((unread+1)+" new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}finally{
			// Destroying in finally stops the long poll even when an assertion fails, so it cannot
			// run on into later tests.
			sc.destroy();
		}
	}

	@Test
	public void uploaderPutsAPhotoIntoItsAlbum() throws Exception{
		ApiServer server=TestEnv.server();
		TestEnv.signIn(1);
		List<Intent> got=listen("com.syvitix.android.PHOTO_ADDED");
		File f=new File(app.getCacheDir(), "bridge.png");
		// ISO-8859-1 turns each char into one byte, so the file holds exactly these bytes,
		// including CR LF, a zero byte and 0xFF. The byte-for-byte comparison below needs that
		// exactness.
		byte[] bytes="not quite a PNG\r\n--\r\n\0\u00ff".getBytes("ISO-8859-1");
		Files.write(f.toPath(), bytes);
		// as SendSinglePhotoActivity starts it
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("aid", "2");
		params.put("text", "Bridge at night");
		Intent intent=new Intent(app, UploaderService.class).putExtra("type", 1).putExtra("file", Uri.fromFile(f).toString())
			.putExtra("req_params", params).putExtra("info", "City");
		// Flags 0 and start id 1, as for a single start of the service.
		Robolectric.buildService(UploaderService.class, intent).create().startCommand(0, 1);
		TestEnv.idleUntil(() -> got.size()==1);
		// The album id comes back as the int 2, although the request gave it as the string "2".
		assertEquals(2, got.get(0).getIntExtra("aid", 0));
		Photo p=got.get(0).getParcelableExtra("photo");
		assertEquals("Bridge at night", p.descr);
		// the album shows it, and its url serves the file
		JSONArray album=(JSONArray)server.call("photos.get", Map.of("uid", "1", "aid", "2"), 1);
		// The uploaded photo is the last entry in the album the server lists.
		assertEquals(p.id, album.getJSONObject(album.length()-1).getInt("pid"));
		try(InputStream in=new URL(p.fullURL).openStream()){
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// The upload's notification, id 100, switches to the ok icon once the upload is done.
		TestEnv.idleUntil(() -> shadowOf(nm).getNotification(100).icon==R.drawable.ic_stat_notify_ok);
	}

	@Test
	public void birthdayReminderOnlyForAFriendBornToday(){
		Calendar day=Calendar.getInstance();
		// Ten days ahead, so the friend's birthday is not today and no reminder may appear.
		day.add(Calendar.DAY_OF_MONTH, 10);
		UserProfile p=new UserProfile();
		p.uid=5;
		p.firstName="Eva";
		p.lastName="Stone";
		p.fullName="Eva Stone";
		// bdate is day.month.year; Calendar months count from 0, hence the +1.
		p.bdate=day.get(Calendar.DAY_OF_MONTH)+"."+(day.get(Calendar.MONTH)+1)+".1990";
		FriendsCache.replace(new UserProfile[]{p}, app);
		Intent alarm=new Intent(app, BirthdayBroadcastReceiver.class);
		new BirthdayBroadcastReceiver().onReceive(app, alarm);
		// Notification 20 is the birthday reminder; here it must not exist.
		assertNull(shadowOf(nm).getNotification(20));

		Calendar today=Calendar.getInstance();
		p.bdate=today.get(Calendar.DAY_OF_MONTH)+"."+(today.get(Calendar.MONTH)+1)+".1990";
		FriendsCache.replace(new UserProfile[]{p}, app);
		new BirthdayBroadcastReceiver().onReceive(app, alarm);
		Notification n=shadowOf(nm).getNotification(20);
		// The age is this year minus 1990, for example 35 in 2025.
		assertEquals("Today is the birthday of Eva Stone (turns "+(today.get(Calendar.YEAR)-1990)+")", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
