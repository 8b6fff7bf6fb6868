package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.AudioListActivity;
import com.syvitix.android.AudioPlayerService;
import com.syvitix.android.MainActivity;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/** Music: the lists, search, playback and its controls, the cache, lyrics, the status, the widget. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	Application app=RuntimeEnvironment.getApplication();
	ApiServer server;
	ServiceController<AudioPlayerService> sc;

	@org.junit.Rule public org.junit.rules.TestName tn=new org.junit.rules.TestName();
	@Before
	public void setUp(){
		System.out.println("TEST "+tn.getMethodName());
		AudioPlayerService.sharedInstance=null;
		MainActivity.lastInstance=null;
		server=TestEnv.server();
		TestEnv.signIn(1);
		org.robolectric.shadows.ShadowLog.stream=System.out;
		// the decoder: it reads the whole source (a file, or HTTP) before the track plays
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			String src=ReflectionHelpers.getField(ds, "dataSource");
			try(InputStream in=src.startsWith("http") ? new URL(src).openStream() : new FileInputStream(src)){
				in.readAllBytes();
				return new ShadowMediaPlayer.MediaInfo(600000, 0);
			}catch(Exception x){
				return null;
			}
		});
	}

	@After
	public void tearDown(){
		if(sc!=null)
			sc.destroy();
	}

	/** Runs the main looper for ms of clock time; what the app started goes to the player service, as Android does. */
	void run(long ms){
		for(long t=0;t<ms;t+=50){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for(Intent i;(i=shadowOf(app).getNextStartedService())!=null;){
				if(sc==null)
					sc=Robolectric.buildService(AudioPlayerService.class, i).create();
				sc.withIntent(i).startCommand(0, 1);
			}
		}
	}

	void until(Callable<Boolean> cond) throws Exception{
		for(long end=System.currentTimeMillis()+30000;!cond.call();run(50)){
			if(System.currentTimeMillis()>end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** The title of the track that the player really plays, else null. */
	static String playing(){
		AudioPlayerService s=AudioPlayerService.sharedInstance;
		MediaPlayer p=s==null ? null : ReflectionHelpers.getField(s, "player");
		return p!=null && p.isPlaying() ? s.getCurrentFile().title : null;
	}

	static List<String> rows(AudioListActivity a){
		ListView lv=a.getListView();
		List<String> r=new ArrayList<String>();
		for(int i=0;i<lv.getChildCount();i++){
			TextView t=lv.getChildAt(i).findViewById(R.id.audio_item_text);
			if(t!=null)
				r.add(t.getText().toString());
		}
		return r;
	}

	static void tap(AudioListActivity a, String title){
		ListView lv=a.getListView();
		for(int i=0;i<lv.getChildCount();i++){
			TextView t=lv.getChildAt(i).findViewById(R.id.audio_item_text);
			if(t!=null && t.getText().toString().endsWith(title)){
				lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition()+i, 0);
				return;
			}
		}
		throw new AssertionError("no row "+title);
	}

	static String text(View v, int id){
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	@Test
	public void myMusicPlaysFromTheTappedRowAndTheListButtonSwitchesLists() throws Exception{
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		run(300);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(main, "tabbar"), "setCurrentTab", ReflectionHelpers.ClassParameter.from(int.class, 3), ReflectionHelpers.ClassParameter.from(boolean.class, false));
		AudioListActivity list=(AudioListActivity)main.getLocalActivityManager().getActivity("a3");
		until(() -> rows(list).size()==2);
		assertEquals(Arrays.asList("The Examples - Morning Tide", "Nora Quill - Paper Boats"), rows(list));
		tap(list, "Paper Boats");
		until(() -> "Paper Boats".equals(playing()));
		View player=ReflectionHelpers.getField(main, "slidingPlayerView");
		run(300);
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals("Paper Boats", text(player, R.id.aplayer_title));
		assertEquals(app.getString(R.string.player_num, 2, 2), text(player, R.id.title_text_view));

		((View)ReflectionHelpers.getField(list, "playlistBtn")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		until(() -> rows(list).size()==2 && !rows(list).get(0).contains("Morning"));
		assertEquals(Arrays.asList("The Examples - Long Road", "Quiet Hours - Lanterns"), rows(list));
		((View)ReflectionHelpers.getField(list, "playlistBtn")).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		until(() -> rows(list).size()==1);
		assertEquals("Nora Quill - Paper Boats", rows(list).get(0));
	}

	/** The own list as the audio tab shows it (no extras), with its player drawer. */
	AudioListActivity myMusic() throws Exception{
		AudioListActivity list=Robolectric.buildActivity(AudioListActivity.class).setup().get();
		until(() -> rows(list).size()==2);
		return list;
	}

	static View drawer(AudioListActivity list){
		return ((com.syvitix.android.ui.SlidingDrawer)ReflectionHelpers.getField(list, "slidingPlayer")).getContent();
	}

	@Test
	public void searchFiltersMyMusicThenEnterAsksTheServer() throws Exception{
		AudioListActivity list=myMusic();
		android.widget.EditText q=list.findViewById(R.id.search_edit);
		q.setText("examples");
		run(100);
		assertEquals(Arrays.asList("The Examples - Morning Tide"), rows(list));
		q.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		until(() -> rows(list).size()==3);
		assertEquals(Arrays.asList("The Examples - Morning Tide", "The Examples - Morning Tide", "The Examples - Long Road"), rows(list));
		tap(list, "Long Road");
		until(() -> "Long Road".equals(playing()));
		assertEquals(2, AudioPlayerService.sharedInstance.getPlaylistPosition());

		q.setText("no such song");
		q.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		until(() -> rows(list).isEmpty() && list.findViewById(R.id.alist_text).getVisibility()==View.VISIBLE);
		assertEquals(app.getString(R.string.no_audios), text(list.getWindow().getDecorView(), R.id.alist_text));
	}

	@Test
	public void theDrawersButtonsControlPlayback() throws Exception{
		AudioListActivity list=myMusic();
		tap(list, "Paper Boats");
		until(() -> "Paper Boats".equals(playing()));
		View player=drawer(list);
		player.findViewById(R.id.aplayer_next).performClick();
		until(() -> "Morning Tide".equals(playing()));
		player.findViewById(R.id.aplayer_prev).performClick();
		until(() -> "Paper Boats".equals(playing()));
		player.findViewById(R.id.aplayer_play).performClick();
		until(() -> playing()==null);
		player.findViewById(R.id.aplayer_play).performClick();
		until(() -> "Paper Boats".equals(playing()));
		android.widget.SeekBar bar=player.findViewById(R.id.aplayer_progress);
		bar.setProgress(500);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		MediaPlayer mp=ReflectionHelpers.getField(AudioPlayerService.sharedInstance, "player");
		run(100);
		assertEquals(300000, mp.getCurrentPosition(), 1000);
		player.findViewById(R.id.aplayer_repeat).performClick();
		player.findViewById(R.id.aplayer_shuffle).performClick();
		assertEquals(true, player.findViewById(R.id.aplayer_repeat).isSelected() && mp.isLooping());
		assertEquals(true, player.findViewById(R.id.aplayer_shuffle).isSelected() && AudioPlayerService.sharedInstance.isRandom());
	}

	@Test
	public void theHeadsetACallAndTheNotificationControlPlayback() throws Exception{
		org.robolectric.android.controller.ActivityController<AudioListActivity> lc=Robolectric.buildActivity(AudioListActivity.class).setup();
		AudioListActivity list=lc.get();
		until(() -> rows(list).size()==2);
		tap(list, "Morning Tide");
		until(() -> "Morning Tide".equals(playing()));
		// the headset's next button
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new android.content.ComponentName(app, com.syvitix.android.MediaButtonReceiver.class))
			.putExtra(Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_NEXT)));
		until(() -> "Paper Boats".equals(playing()));
		// a call pauses, its end resumes
		android.telephony.TelephonyManager tm=(android.telephony.TelephonyManager)app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		until(() -> playing()==null);
		shadowOf(tm).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
		until(() -> "Paper Boats".equals(playing()));
		// away from the list, the notification opens the player screen
		lc.pause();
		android.app.Notification n=shadowOf(sc.get()).getLastForegroundNotification();
		n.contentIntent.send();
		run(100);
		Intent open=shadowOf(app).getNextStartedActivity();
		assertEquals(com.syvitix.android.AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
		com.syvitix.android.AudioPlayerActivity pa=Robolectric.buildActivity(com.syvitix.android.AudioPlayerActivity.class, open).setup().get();
		run(100);
		assertEquals("Paper Boats", text(pa.getWindow().getDecorView(), R.id.aplayer_title));
		// unplugging the headset pauses
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		until(() -> playing()==null);
		pa.findViewById(R.id.aplayer_play).performClick();
		until(() -> "Paper Boats".equals(playing()));
	}

	/** Opens the player's ⋮ menu and gives its item. */
	static android.view.MenuItem menu(View player, int id){
		android.view.ViewGroup right=player.findViewById(R.id.title_buttons_container_right);
		right.getChildAt(right.getChildCount()-1).performClick();
		return org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
	}

	static void pick(android.view.MenuItem item){
		shadowOf(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	String myMusicOnServer() throws Exception{
		return server.call("audio.get", java.util.Map.of(), 1).toString();
	}

	@Test
	public void aFriendsTrackIsAddedToMyMusicThenDeleted() throws Exception{
		AudioListActivity mine=myMusic();
		AudioListActivity his=Robolectric.buildActivity(AudioListActivity.class, new Intent(app, AudioListActivity.class).putExtra("oid", 2).putExtra("username", "Boris")).setup().get();
		until(() -> rows(his).size()==1);
		tap(his, "Long Road");
		until(() -> "Long Road".equals(playing()));
		View player=drawer(his), add=ReflectionHelpers.getField(player, "addBtn");
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		until(() -> add.getVisibility()==View.GONE);
		assertEquals(app.getString(R.string.audio_added), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(true, myMusicOnServer().contains("Long Road"));
		run(100);
		assertEquals(Arrays.asList("The Examples - Long Road", "The Examples - Morning Tide", "Nora Quill - Paper Boats"), rows(mine));
		// now it is mine: Delete, the only track of the playlist, closes the player
		android.view.MenuItem delete=menu(player, R.id.audio_delete);
		assertEquals(true, delete.isEnabled() && !menu(player, R.id.audio_add).isEnabled());
		pick(delete);
		until(() -> !myMusicOnServer().contains("Long Road"));
		run(300);
		assertEquals(2, rows(mine).size());
		assertEquals(null, AudioPlayerService.sharedInstance.getCurrentFile());
		assertEquals(View.GONE, ((View)ReflectionHelpers.getField(his, "slidingPlayer")).getVisibility());
	}

	@Test
	public void lyricsShowInADialog() throws Exception{
		AudioListActivity list=myMusic();
		tap(list, "Paper Boats");
		until(() -> "Paper Boats".equals(playing()));
		assertEquals(false, menu(drawer(list), R.id.audio_lyrics).isEnabled());
		drawer(list).findViewById(R.id.aplayer_prev).performClick();
		until(() -> "Morning Tide".equals(playing()));
		android.view.MenuItem lyrics=menu(drawer(list), R.id.audio_lyrics);
		assertEquals(true, lyrics.isEnabled());
		pick(lyrics);
		until(() -> "Waves come in\nWaves go out".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()+""));
	}

	@Test
	public void aPlayingTrackIsMyStatusUntilTurnedOff() throws Exception{
		AudioListActivity list=myMusic();
		tap(list, "Morning Tide");
		until(() -> "Morning Tide".equals(playing()));
		View broadcast=drawer(list).findViewById(R.id.aplayer_broadcast);
		until(() -> broadcast.isSelected());
		assertEquals("Morning Tide", status(1).getJSONObject("audio").getString("title"));
		broadcast.performClick();
		until(() -> !status(1).has("audio"));
		assertEquals(false, broadcast.isSelected());
	}

	org.json.JSONObject status(int uid) throws Exception{
		return (org.json.JSONObject)server.call("status.get", java.util.Map.of("uid", uid+""), 1);
	}

	@Test
	public void aPlayedTrackIsKeptAndPlaysOfflineFromSaved() throws Exception{
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		proxy();
		AudioListActivity list=myMusic();
		tap(list, "Morning Tide");
		until(() -> "Morning Tide".equals(playing()));
		assertEquals(true, source().startsWith("http://127.0.0.1:48329/"));
		until(() -> com.syvitix.android.cache.AudioCache.isCached(1, 1));
		android.view.MenuItem save=menu(drawer(list), R.id.audio_cache);
		assertEquals(true, save.isVisible());
		pick(save);
		assertEquals(false, menu(drawer(list), R.id.audio_cache).isVisible());
		// offline, the audio tab opens the saved list
		com.syvitix.android.NetworkStateReceiver.isConnected=false;
		try{
			AudioListActivity saved=Robolectric.buildActivity(AudioListActivity.class).setup().get();
			until(() -> rows(saved).size()==1);
			assertEquals("The Examples - Morning Tide", rows(saved).get(0));
			tap(saved, "Morning Tide");
			until(() -> "Morning Tide".equals(playing()) && source().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
			pick(menu(drawer(saved), R.id.audio_uncache));
			until(() -> rows(saved).isEmpty() && saved.findViewById(R.id.alist_text).getVisibility()==View.VISIBLE);
			assertEquals(false, com.syvitix.android.cache.AudioCache.isCached(1, 1));
		}finally{
			com.syvitix.android.NetworkStateReceiver.isConnected=true;
		}
	}

	/**
	 * The proxy on the fixed port outlives its test: a running one of this JVM serves this test's
	 * app; one of another build on this machine is waited out, so that the player's own binds.
	 */
	void proxy() throws Exception{
		for(Thread t:Thread.getAllStackTraces().keySet())
			if(t instanceof com.syvitix.android.cache.AudioCache.Proxy){
				ReflectionHelpers.setField(t, "context", app);
				return;
			}
		for(long end=System.currentTimeMillis()+600000;;Thread.sleep(1000))
			try(java.net.ServerSocket s=new java.net.ServerSocket(48329, 10, java.net.InetAddress.getByName("127.0.0.1"))){
				return;
			}catch(java.net.BindException x){
				if(System.currentTimeMillis()>end)
					throw x;
			}
	}

	static String source(){
		MediaPlayer p=ReflectionHelpers.getField(AudioPlayerService.sharedInstance, "player");
		return ReflectionHelpers.getField(shadowOf(p).getDataSource(), "dataSource");
	}

	@Test
	public void aFriendsMusicStatusPlaysAndNextFollowsIt() throws Exception{
		com.syvitix.android.WallActivity wall=Robolectric.buildActivity(com.syvitix.android.WallActivity.class, new Intent(app, com.syvitix.android.WallActivity.class).putExtra("wall_id", 2)).setup().get();
		View decor=wall.getWindow().getDecorView();
		until(() -> decor.findViewWithTag("status")!=null && "The Examples - Long Road".equals(text(decor.findViewWithTag("status"), R.id.profile_info_text)));
		decor.findViewWithTag("status").performClick();
		until(() -> "Long Road".equals(playing()));
		Intent open=shadowOf(app).getNextStartedActivity();
		com.syvitix.android.AudioPlayerActivity pa=Robolectric.buildActivity(com.syvitix.android.AudioPlayerActivity.class, open).setup().get();
		// Boris goes on to another track: next follows him
		server.call("status.set", java.util.Map.of("audio", "3_4"), 2);
		pa.findViewById(R.id.aplayer_next).performClick();
		until(() -> "Lanterns".equals(playing()));
		run(100);
		assertEquals("Lanterns", text(pa.getWindow().getDecorView(), R.id.aplayer_title));
	}

	@Test
	public void thePlayerWidgetShowsTheTrackAndItsButtonsControlThePlayer() throws Exception{
		android.appwidget.AppWidgetManager awm=android.appwidget.AppWidgetManager.getInstance(app);
		int id=shadowOf(awm).createWidget(com.syvitix.android.PlayerWidget.class, R.layout.widget_player);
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
		assertEquals(R.drawable.ic_widget_pause, shadowOf(((android.widget.ImageView)w.findViewById(R.id.w_player_play_pause)).getDrawable()).getCreatedFromResId());
		w.findViewById(R.id.w_player_next).performClick();
		until(() -> "Paper Boats".equals(playing()));
		update(id);
		assertEquals("Paper Boats", text(shadowOf(awm).getViewFor(id), R.id.w_player_title));
	}

	/** The home screen asks the widget for its views, as it does from time to time. */
	void update(int id){
		app.sendBroadcast(new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, com.syvitix.android.PlayerWidget.class)
			.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		run(50);
	}

	@Test
	public void aPostsTrackPlaysFromItsAttachment() throws Exception{
		com.syvitix.android.WallActivity wall=Robolectric.buildActivity(com.syvitix.android.WallActivity.class).setup().get();
		until(() -> find(wall.getWindow().getDecorView(), ListView.class)!=null);
		ListView lv=(ListView)find(wall.getWindow().getDecorView(), ListView.class);
		int[] row={0};
		// scrolled down to the post with the track
		until(() -> {
			lv.setSelection(row[0]++%lv.getCount());
			return find(lv, com.syvitix.android.AudioAttachView.class)!=null;
		});
		find(lv, com.syvitix.android.AudioAttachView.class).performClick();
		until(() -> "Long Road".equals(playing()));
	}

	static View find(View v, Class<?> c){
		if(c.isInstance(v))
			return v;
		if(v instanceof android.view.ViewGroup)
			for(int i=0;i<((android.view.ViewGroup)v).getChildCount();i++){
				View r=find(((android.view.ViewGroup)v).getChildAt(i), c);
				if(r!=null)
					return r;
			}
		return null;
	}
}
