/*
 * Robolectric tests drive the audio list, MainActivity's audio tab, the player screen, walls and
 * the home-screen widget against the stub ApiServer, signed in as uid 1. Robolectric only records
 * the services an app starts, so run() steps the main looper in 50 ms slices and hands every
 * recorded intent to a single AudioPlayerService controller, created on first need. until()
 * repeats run(50) until a condition holds or 30 s of wall time pass. The ShadowMediaPlayer info
 * provider reads each data source completely before a track may play and counts those reads in
 * sources. playing() looks into the service's private fields, so waits end only when a track is
 * really playing.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.android.AudioAttachView;
import com.syvitix.android.AudioListActivity;
import com.syvitix.android.AudioPlayerActivity;
import com.syvitix.android.AudioPlayerService;
import com.syvitix.android.MainActivity;
import com.syvitix.android.MediaButtonReceiver;
import com.syvitix.android.NetworkStateReceiver;
import com.syvitix.android.PlayerWidget;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.WallActivity;
import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.cache.CachesTest;
import com.syvitix.android.ui.SlidingDrawer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/** Music: the lists, search, playback and its controls, the cache, lyrics, the status, the widget. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	Application app=RuntimeEnvironment.getApplication();
	ApiServer server;
	/**
	 * The controller is built by run() from the first started-service intent, and it is null until
	 * then.
	 */
	ServiceController<AudioPlayerService> sc;
	/**
	 * This counts data sources the media info provider handled; the default provider counts only
	 * reads that succeeded.
	 */
	int sources;

	@Before
	public void setUp(){
		// These static instances may survive from an earlier test and would point the new one at
		// old screens.
		AudioPlayerService.sharedInstance=null;
		MainActivity.lastInstance=null;
		AudioListActivity.lastInstance=AudioListActivity.fromTab=null;
		server=TestEnv.server();
		TestEnv.signIn(1);
		// the decoder: it reads the whole source (a file, or HTTP) before the track plays
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// The data source is read from the shadow DataSource's private field, which holds
			// either a URL or a file path.
			String src=ReflectionHelpers.getField(ds, "dataSource");
			try(InputStream in=src.startsWith("http") ? new URL(src).openStream() : new FileInputStream(src)){
				in.readAllBytes();
				sources++;
				// The track lasts 600000 ms (10 minutes) with no preparation delay; a read failure
				// yields null instead, and sources is not incremented.
				return new MediaInfo(600000, 0);
			}catch(Exception x){
				return null;
			}
		});
	}

	@After
	public void tearDown(){
		// The offline test sets this to false, so it is put back for the tests that follow.
		NetworkStateReceiver.isConnected=true;
		if(sc!=null)
			sc.destroy();
	}

	/** Runs the main looper for ms of clock time; what the app started goes to the player service, as Android does. */
	void run(long ms){
		// ms is covered in 50 ms slices, rounded up, so run(120) idles three times.
		for(long t=0;t<ms;t+=50){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Every queued intent is drained in each slice, so several commands sent in one slice
			// are all delivered, in order.
			for(Intent i;(i=shadowOf(app).getNextStartedService())!=null;){
				if(sc==null)
					sc=Robolectric.buildService(AudioPlayerService.class, i).create();
				sc.withIntent(i).startCommand(0, 1);
			}
		}
	}

	void until(Callable<Boolean> cond) throws Exception{
		// Each round checks the condition, sleeps 10 ms of real time and advances the looper by 50
		// ms. The 30 s limit is wall time, so it allows for HTTP reads that happen off the looper.
		for(long end=System.currentTimeMillis()+30000;!cond.call();run(50)){
			if(System.currentTimeMillis()>end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** The title of the track that the player really plays (not the one before while it starts), else null. */
	static String playing(){
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		MediaPlayer p=s==null ? null : ReflectionHelpers.getField(s, "player");
		// The result is null if there is no service, no player, the player is paused, or the
		// service is still starting its next track.
		return p!=null && p.isPlaying() && !(Boolean)ReflectionHelpers.getField(s, "initing") ? s.getCurrentFile().title : null;
	}

	/**
	 * This gives the data source the service's player was last given, either an HTTP URL or a file
	 * path.
	 */
	static String source(){
		MediaPlayer p=ReflectionHelpers.getField(AudioPlayerService.sharedInstance, "player");
		return ReflectionHelpers.getField(shadowOf(p).getDataSource(), "dataSource");
	}

	static List<String> rows(AudioListActivity a){
		ListView lv=a.getListView();
		List<String> r=new ArrayList<String>();
		// Only laid-out children are read, and children without audio_item_text, such as headers,
		// are skipped.
		for(int i=0;i<lv.getChildCount();i++){
			TextView t=lv.getChildAt(i).findViewById(R.id.audio_item_text);
			if(t!=null)
				r.add(t.getText().toString());
		}
		return r;
	}

	static View row(AudioListActivity a, String title){
		ListView lv=a.getListView();
		for(int i=0;i<lv.getChildCount();i++){
			TextView t=lv.getChildAt(i).findViewById(R.id.audio_item_text);
			// endsWith lets a title match an "Artist - Title" row, so "Paper Boats" finds "Nora
			// Quill - Paper Boats".
			if(t!=null && t.getText().toString().endsWith(title))
				return lv.getChildAt(i);
		}
		throw new AssertionError("no row "+title);
	}

	static void tap(AudioListActivity a, String title){
		View v=row(a, title);
		a.getListView().performItemClick(v, a.getListView().getPositionForView(v), 0);
	}

	static String text(View v, int id){
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	/** The server's tracks, to be put back after a test that deletes one. */
	Object[] tracks() throws Exception{
		JSONArray a=server.state.list("audio");
		Object[] r=new Object[a.length()];
		for(int i=0;i<r.length;i++)
			r[i]=a.get(i);
		return r;
	}

	void tracks(Object[] was){
		JSONArray a=server.state.list("audio");
		// The list is emptied in place rather than replaced, because the server keeps this
		// JSONArray in its state.
		while(a.length()>0)
			a.remove(0);
		for(Object t:was)
			a.put(t);
	}

	/** The own list as the audio tab shows it (no extras), with its player drawer. */
	AudioListActivity myMusic() throws Exception{
		// With no extras the screen shows the own list, which holds two tracks.
		AudioListActivity list=Robolectric.buildActivity(AudioListActivity.class).setup().get();
		until(() -> rows(list).size()==2);
		return list;
	}

	static View drawer(AudioListActivity list){
		return ((SlidingDrawer)ReflectionHelpers.getField(list, "slidingPlayer")).getContent();
	}

	/** Opens the player's ⋮ menu and gives its item (the menu closed again: pick() is its tap). */
	static MenuItem menu(View player, int id){
		ViewGroup right=player.findViewById(R.id.title_buttons_container_right);
		// The ⋮ button is the last of the player's right title buttons.
		right.getChildAt(right.getChildCount()-1).performClick();
		// The popup is dismissed right away, yet its menu items can still be read and their
		// enabled and visible flags checked.
		ShadowPopupMenu.getLatestPopupMenu().dismiss();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
	}

	static void pick(MenuItem item){
		// The popup's click listener is called directly with the item, since the popup is already
		// closed.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	JSONObject status(int uid) throws Exception{
		// Another uid's status is asked for as uid 1.
		return (JSONObject)server.call("status.get", Map.of("uid", uid+""), 1);
	}

	@Test
	public void myMusicPlaysFromTheTappedRowAndTheListButtonSwitchesLists() throws Exception{
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		run(300);
		// setCurrentTab is private on the tab bar, so tab 3, the audio tab, is chosen by
		// reflection; its activity is registered as "a3".
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(main, "tabbar"), "setCurrentTab", ReflectionHelpers.ClassParameter.from(int.class, 3), ReflectionHelpers.ClassParameter.from(boolean.class, false));
		AudioListActivity list=(AudioListActivity)main.getLocalActivityManager().getActivity("a3");
		until(() -> rows(list).size()==2);
		assertEquals(Arrays.asList("The Examples - Morning Tide", "Nora Quill - Paper Boats"), rows(list));
		tap(list, "Paper Boats");
		// The tapped row starts the playlist at that row, so playback begins with the second
		// track.
		until(() -> "Paper Boats".equals(playing()));
		SlidingDrawer player=ReflectionHelpers.getField(main, "slidingPlayerView");
		run(300);
		assertTrue(player.getVisibility()==View.VISIBLE && player.isOpened());
		assertEquals("Paper Boats", text(player, R.id.aplayer_title));
		// player_num(2, 2) reads as track 2 of 2.
		assertEquals(app.getString(R.string.player_num, 2, 2), text(player.getContent(), R.id.title_text_view));
		// the list button: Recommended (friends' tracks), then the album
		((View)ReflectionHelpers.getField(list, "playlistBtn")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		until(() -> rows(list).size()==2 && !rows(list).get(0).contains("Morning"));
		assertEquals(Arrays.asList("The Examples - Long Road", "Quiet Hours - Lanterns"), rows(list));
		((View)ReflectionHelpers.getField(list, "playlistBtn")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		until(() -> rows(list).size()==1);
		assertEquals("Nora Quill - Paper Boats", rows(list).get(0));
	}

	@Test
	public void searchFiltersMyMusicThenEnterAsksTheServer() throws Exception{
		AudioListActivity list=myMusic();
		EditText q=list.findViewById(R.id.search_edit);
		// Typing alone filters the list already shown, without a server request.
		q.setText("examples");
		run(100);
		assertEquals(Arrays.asList("The Examples - Morning Tide"), rows(list));
		q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// After the search action, the server's results follow the local match, which is why
		// Morning Tide is listed twice.
		until(() -> rows(list).size()==3);
		assertEquals(Arrays.asList("The Examples - Morning Tide", "The Examples - Morning Tide", "The Examples - Long Road"), rows(list));
		tap(list, "Long Road");
		until(() -> "Long Road".equals(playing()));
		// Long Road is the third row, so the playlist position is 2 (counted from 0).
		assertEquals(2, AudioPlayerService.sharedInstance.getPlaylistPosition());

		q.setText("no such song");
		q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty result hides every row and shows alist_text with the no-audios message.
		until(() -> rows(list).isEmpty() && list.findViewById(R.id.alist_text).getVisibility()==View.VISIBLE);
		assertEquals(app.getString(R.string.no_audios), text(list.getListView().getRootView(), R.id.alist_text));
	}

	@Test
	public void theDrawersAndTheRowsButtonsControlPlayback() throws Exception{
		AudioListActivity list=myMusic();
		tap(list, "Paper Boats");
		until(() -> "Paper Boats".equals(playing()));
		View player=drawer(list);
		// Paper Boats is the last of two tracks, so next wraps round to Morning Tide.
		player.findViewById(R.id.aplayer_next).performClick();
		until(() -> "Morning Tide".equals(playing()));
		player.findViewById(R.id.aplayer_prev).performClick();
		until(() -> "Paper Boats".equals(playing()));
		// The play button toggles, so pressing it while a track plays pauses it.
		player.findViewById(R.id.aplayer_play).performClick();
		until(() -> playing()==null);
		// The playing row's own button resumes the paused track.
		row(list, "Paper Boats").findViewById(R.id.audio_item_playing).performClick();
		until(() -> "Paper Boats".equals(playing()));
		SeekBar bar=player.findViewById(R.id.aplayer_progress);
		// With a progress of 500, the track is expected at 300000 ms, half of 600000, so the bar's
		// scale appears to be 1000. The listener is called by hand because setProgress does not
		// end a touch.
		bar.setProgress(500);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		run(100);
		MediaPlayer mp=ReflectionHelpers.getField(AudioPlayerService.sharedInstance, "player");
		// A 1000 ms tolerance absorbs playback between the seek and the read.
		assertEquals(300000, mp.getCurrentPosition(), 1000);
		player.findViewById(R.id.aplayer_repeat).performClick();
		player.findViewById(R.id.aplayer_shuffle).performClick();
		// Repeat appears as the player looping, and shuffle as isRandom on the service.
		assertTrue(player.findViewById(R.id.aplayer_repeat).isSelected() && mp.isLooping());
		assertTrue(player.findViewById(R.id.aplayer_shuffle).isSelected() && AudioPlayerService.sharedInstance.isRandom());
	}

	@Test
	public void theHeadsetACallAVideoAndTheNotificationControlPlayback() throws Exception{
		// The controller is kept so that the list can be paused later, as when the app is left.
		ActivityController<AudioListActivity> lc=Robolectric.buildActivity(AudioListActivity.class).setup();
		AudioListActivity list=lc.get();
		until(() -> rows(list).size()==2);
		tap(list, "Morning Tide");
		until(() -> "Morning Tide".equals(playing()));
		// the headset's next button
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class))
			.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		until(() -> "Paper Boats".equals(playing()));
		// a call pauses, its end resumes
		TelephonyManager tm=(TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		until(() -> playing()==null);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		until(() -> "Paper Boats".equals(playing()));
		// the video player pauses (7) and resumes (8)
		app.sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", 7));
		until(() -> playing()==null);
		app.sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", 8));
		until(() -> "Paper Boats".equals(playing()));
		// away from the list, the notification opens the player screen
		lc.pause();
		// The service's last foreground notification is taken from the controller, and its
		// contentIntent is sent as a tap would.
		shadowOf(sc.get()).getLastForegroundNotification().contentIntent.send();
		run(100);
		AudioPlayerActivity pa=Robolectric.buildActivity(AudioPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		run(100);
		assertEquals("Paper Boats", text(pa.getWindow().getDecorView(), R.id.aplayer_title));
		// unplugging the headset pauses
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		until(() -> playing()==null);
		pa.findViewById(R.id.aplayer_play).performClick();
		until(() -> "Paper Boats".equals(playing()));
	}

	/** The wall scrolled down to the post with the track (it has no URL: the player asks for it). */
	AudioAttachView postsTrack() throws Exception{
		WallActivity wall=Robolectric.buildActivity(WallActivity.class).setup().get();
		until(() -> TestEnv.find(wall.getWindow().getDecorView(), ListView.class)!=null);
		ListView lv=TestEnv.find(wall.getWindow().getDecorView(), ListView.class);
		// The row counter is an array so the lambda can advance it. The selection steps through
		// the list modulo its length until an AudioAttachView has been laid out.
		int[] row={0};
		until(() -> {
			lv.setSelection(row[0]++%lv.getCount());
			return TestEnv.find(lv, AudioAttachView.class)!=null;
		});
		return TestEnv.find(lv, AudioAttachView.class);
	}

	@Test
	public void aPostsTrackPlaysFromItsAttachment() throws Exception{
		postsTrack().performClick();
		until(() -> "Long Road".equals(playing()));
	}

	@Test
	public void aPostsTrackGoneFromTheServerEndsNotPlaying() throws Exception{
		AudioAttachView track=postsTrack();
		// Boris deletes his track meanwhile: its address can't be had
		Object[] tracks=tracks();
		// As uid 2, the owner, this deletes track 3; the snapshot is restored at the end so later
		// tests keep the track.
		server.call("audio.delete", Map.of("aid", "3", "oid", "2"), 2);
		track.performClick();
		// The track stays current in the service even though it never plays.
		until(() -> AudioPlayerService.sharedInstance!=null && !AudioPlayerService.sharedInstance.isPlaying());
		assertEquals("Long Road", AudioPlayerService.sharedInstance.getCurrentFile().title);
		tracks(tracks);
	}

	@Test
	public void anExpiredLinkIsAskedForAgain() throws Exception{
		AudioListActivity list=myMusic();
		// This replaces setUp's provider, and sources now counts every attempt. The first source
		// gets a scheduled error 1 ms into playback, and later ones play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			MediaInfo i=new MediaInfo(600000, 0);
			if(sources++==0)
				i.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
			return i;
		});
		tap(list, "Paper Boats");
		// A second source means the service asked for the track's link again after the error.
		until(() -> "Paper Boats".equals(playing()) && sources==2);
		assertTrue(AudioPlayerService.sharedInstance.getCurrentFile().retried);
	}

	@Test
	public void aFriendsTrackIsAddedToMyMusicThenDeleted() throws Exception{
		AudioListActivity mine=myMusic();
		// Boris's list is opened by owner id (oid 2); it has one track.
		AudioListActivity his=Robolectric.buildActivity(AudioListActivity.class, new Intent(app, AudioListActivity.class).putExtra("oid", 2).putExtra("username", "Boris")).setup().get();
		until(() -> rows(his).size()==1);
		tap(his, "Long Road");
		until(() -> "Long Road".equals(playing()));
		View player=drawer(his), add=ReflectionHelpers.getField(player, "addBtn");
		// The add button appears only for a track that is not yet in the own list.
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		until(() -> add.getVisibility()==View.GONE);
		assertEquals(app.getString(R.string.audio_added), ShadowToast.getTextOfLatestToast());
		assertTrue(server.call("audio.get", Map.of(), 1).toString().contains("Long Road"));
		run(100);
		// The added track goes to the top of the own list, which is already open.
		assertEquals(Arrays.asList("The Examples - Long Road", "The Examples - Morning Tide", "Nora Quill - Paper Boats"), rows(mine));
		// now it is mine: Delete, on the only track of the playlist, closes the player
		MenuItem delete=menu(player, R.id.audio_delete);
		// For an owned track, Delete is enabled and Add is disabled.
		assertTrue(delete.isEnabled() && !menu(player, R.id.audio_add).isEnabled());
		pick(delete);
		until(() -> !server.call("audio.get", Map.of(), 1).toString().contains("Long Road"));
		// the app hears of it later, from its worker
		until(() -> rows(mine).size()==2);
		assertEquals(null, AudioPlayerService.sharedInstance.getCurrentFile());
		assertEquals(View.GONE, ((View)ReflectionHelpers.getField(his, "slidingPlayer")).getVisibility());
	}

	@Test
	public void deletingATrackThatTheShownListLacks() throws Exception{
		// The snapshot is taken before anything is deleted, and the tracks are put back at the
		// end.
		Object[] tracks=tracks();
		AudioListActivity list=myMusic();
		tap(list, "Morning Tide");
		until(() -> "Morning Tide".equals(playing()));
		((View)ReflectionHelpers.getField(list, "playlistBtn")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		until(() -> rows(list).size()==2 && !rows(list).get(0).contains("Morning"));
		// Deleting the playing track moves playback to the next track of the playlist, while the
		// shown list stays the same.
		pick(menu(drawer(list), R.id.audio_delete));
		until(() -> "Paper Boats".equals(playing()));
		assertTrue(!server.call("audio.get", Map.of(), 1).toString().contains("Morning Tide"));
		assertEquals(Arrays.asList("The Examples - Long Road", "Quiet Hours - Lanterns"), rows(list));
		tracks(tracks);
	}

	@Test
	public void aPlayedTrackIsKeptAndPlaysOfflineFromSaved() throws Exception{
		// Mounted storage with space registered is needed before a played track can be kept.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		CachesTest.ownProxy(app);
		AudioListActivity list=myMusic();
		tap(list, "Morning Tide");
		until(() -> "Morning Tide".equals(playing()));
		assertTrue(source().startsWith("http://127.0.0.1:48329/"));
		until(() -> AudioCache.isCached(1, 1));
		MenuItem save=menu(drawer(list), R.id.audio_cache);
		assertTrue(save.isVisible());
		pick(save);
		// Once saved, the save item is hidden.
		assertTrue(!menu(drawer(list), R.id.audio_cache).isVisible());
		// offline, the audio tab opens the saved list
		NetworkStateReceiver.isConnected=false;
		// With isConnected false, the audio tab opens the saved list instead of the server's.
		AudioListActivity saved=Robolectric.buildActivity(AudioListActivity.class).setup().get();
		until(() -> rows(saved).size()==1);
		assertEquals("The Examples - Morning Tide", rows(saved).get(0));
		tap(saved, "Morning Tide");
		// The saved copy plays from a file under external storage rather than from the proxy.
		until(() -> "Morning Tide".equals(playing()) && source().startsWith(Environment.getExternalStorageDirectory().getPath()));
		pick(menu(drawer(saved), R.id.audio_uncache));
		// Removing the only saved track leaves the list empty, with the no-audios text showing.
		until(() -> rows(saved).isEmpty() && saved.findViewById(R.id.alist_text).getVisibility()==View.VISIBLE);
		assertTrue(!AudioCache.isCached(1, 1));
		assertEquals(app.getString(R.string.no_audios), text(saved.getListView().getRootView(), R.id.alist_text));
		// without the card, the saved list says so
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// onRefresh reloads the saved list, which now finds the card removed.
		saved.onRefresh();
		until(() -> app.getString(R.string.sd_not_available).equals(text(saved.getListView().getRootView(), R.id.alist_text)));
	}

	@Test
	public void lyricsShowInADialog() throws Exception{
		AudioListActivity list=myMusic();
		tap(list, "Paper Boats");
		until(() -> "Paper Boats".equals(playing()));
		// Paper Boats has no lyrics, so the menu item is disabled; Morning Tide has them.
		assertTrue(!menu(drawer(list), R.id.audio_lyrics).isEnabled());
		drawer(list).findViewById(R.id.aplayer_prev).performClick();
		until(() -> "Morning Tide".equals(playing()));
		MenuItem lyrics=menu(drawer(list), R.id.audio_lyrics);
		assertTrue(lyrics.isEnabled());
		pick(lyrics);
		// Adding "" turns a missing message into the text "null", so the condition stays false
		// instead of throwing.
		until(() -> "Waves come in\nWaves go out".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()+""));
	}

	@Test
	public void aPlayingTrackIsMyStatusWhileBroadcastIsOn() throws Exception{
		AudioListActivity list=myMusic();
		tap(list, "Morning Tide");
		View broadcast=drawer(list).findViewById(R.id.aplayer_broadcast);
		// Broadcast is on from the start, so the first track becomes uid 1's status.
		until(() -> broadcast.isSelected());
		assertEquals("Morning Tide", status(1).getJSONObject("audio").getString("title"));
		broadcast.performClick();
		// Turning it off both clears the status on the server and sets the service's flag.
		until(() -> !status(1).has("audio") && !AudioPlayerService.sharedInstance.isBroadcast());
		assertTrue(!broadcast.isSelected());
		broadcast.performClick();
		until(() -> status(1).has("audio") && broadcast.isSelected());
		// turned off elsewhere (error 221): the next track shows it off
		server.call("audio.setBroadcast", Map.of("enabled", "0"), 1);
		drawer(list).findViewById(R.id.aplayer_next).performClick();
		until(() -> !broadcast.isSelected());
		assertTrue(!AudioPlayerService.sharedInstance.isBroadcast());
	}

	@Test
	public void aFriendsMusicStatusPlaysAndNextFollowsIt() throws Exception{
		WallActivity wall=Robolectric.buildActivity(WallActivity.class, new Intent(app, WallActivity.class).putExtra("wall_id", 2)).setup().get();
		View decor=wall.getWindow().getDecorView();
		// The status row is found by its "status" tag, and the test waits for Boris's track to
		// show in it.
		until(() -> decor.findViewWithTag("status")!=null && "The Examples - Long Road".equals(text(decor.findViewWithTag("status"), R.id.profile_info_text)));
		decor.findViewWithTag("status").performClick();
		until(() -> "Long Road".equals(playing()));
		// Tapping a friend's status also starts the player screen, which is then built from that
		// intent.
		AudioPlayerActivity pa=Robolectric.buildActivity(AudioPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Boris goes on to another track: next follows him
		server.call("status.set", Map.of("audio", "3_4"), 2);
		pa.findViewById(R.id.aplayer_next).performClick();
		until(() -> "Lanterns".equals(playing()) && "Lanterns".equals(text(pa.getWindow().getDecorView(), R.id.aplayer_title)));
	}

	/** The home screen asks the widget for its views, as it does from time to time. */
	void update(int id){
		// The update broadcast is addressed to PlayerWidget and names the one widget id; run(50)
		// lets it be handled.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, PlayerWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		run(50);
	}

	@Test
	public void thePlayerWidgetShowsTheTrackAndItsButtonsControlThePlayer() throws Exception{
		AppWidgetManager awm=AppWidgetManager.getInstance(app);
		// The widget is created before any playback, so it shows its welcome view with play/pause
		// hidden.
		int id=shadowOf(awm).createWidget(PlayerWidget.class, R.layout.widget_player);
		assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.w_player_welcome).getVisibility());
		assertEquals(View.GONE, shadowOf(awm).getViewFor(id).findViewById(R.id.w_player_play_pause).getVisibility());
		AudioListActivity list=myMusic();
		tap(list, "Morning Tide");
		until(() -> "Morning Tide".equals(playing()));
		update(id);
		View w=shadowOf(awm).getViewFor(id);
		assertEquals("The Examples", text(w, R.id.w_player_artist));
		assertEquals("Morning Tide", text(w, R.id.w_player_title));
		assertEquals(View.GONE, w.findViewById(R.id.w_player_welcome).getVisibility());
		// Pause is the icon shown while a track plays.
		assertEquals(R.drawable.ic_widget_pause, shadowOf(((ImageView)w.findViewById(R.id.w_player_play_pause)).getDrawable()).getCreatedFromResId());
		// The widget's buttons act through the views Robolectric inflates for it, so a click
		// reaches the player service via run().
		w.findViewById(R.id.w_player_next).performClick();
		until(() -> "Paper Boats".equals(playing()));
		update(id);
		assertEquals("Paper Boats", text(shadowOf(awm).getViewFor(id), R.id.w_player_title));
	}
}
