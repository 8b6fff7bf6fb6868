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

	@Before
	public void setUp(){
		AudioPlayerService.sharedInstance=null;
		server=TestEnv.server();
		TestEnv.signIn(1);
		org.robolectric.shadows.ShadowLog.stream=System.out;
		// the decoder: it reads the whole source (a file, or HTTP) before the track plays
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			String src=ReflectionHelpers.getField(ds, "dataSource");
			try(InputStream in=src.startsWith("http") ? new URL(src).openStream() : new FileInputStream(src)){
				in.readAllBytes();
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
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
		for(long end=System.currentTimeMillis()+30000;!cond.call();run(50))
			if(System.currentTimeMillis()>end)
				throw new AssertionError("timed out");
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
}
