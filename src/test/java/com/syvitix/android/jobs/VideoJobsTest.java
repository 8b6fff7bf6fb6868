/*
 * Robolectric tests that drive the video screens against the test server from TestEnv. They cover
 * the VideoListActivity list, its album filter and search, NewVideoPlayerActivity playback with
 * seeking, liking and replay, the quality dialog, comments and likes in PostViewActivity, and
 * adding and deleting videos. setUp signs in user 1 and makes each ShadowMediaPlayer created
 * afterwards report 640x480. Static helpers read what the UI shows (text, titles) or drive it
 * (open, search), and call and serverVideos ask the server directly, so a test can check that a UI
 * action changed server state. Playback time moves only as a test idles the main looper, so
 * seconds of play are counted exactly.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.MainActivity;
import com.syvitix.android.MenuListView;
import com.syvitix.android.NetworkStateReceiver;
import com.syvitix.android.NewVideoPlayerActivity;
import com.syvitix.android.PostViewActivity;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.VideoListActivity;
import com.syvitix.android.api.VideoFile;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Videos (lists, albums, search), watching one, liking and commenting, add and delete. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	@Before
	public void setUp(){
		TestEnv.server();
		// The later server checks on uid 1, such as serverVideos(1) and likes on owner 1, rely on
		// this user being signed in.
		TestEnv.signIn(1);
		// What the decoder reports of the served files: 640x480 pictures.
		ShadowMediaPlayer.setCreateListener((mp, sh) -> {
			// The listener receives each player's shadow as it is created, so the size is set for
			// every player the activities make, including the one a test makes later.
			ReflectionHelpers.setField(sh, "videoWidth", 640);
			ReflectionHelpers.setField(sh, "videoHeight", 480);
		});
	}

	/**
	 * Collects the text of each TextView under v, depth first, each followed by ";". A TextView is
	 * taken whole, and any other non-group view adds nothing; for example, a row with TextViews
	 * "Videos" and "3" gives "Videos;3;".
	 */
	static String text(View v){
		if(v instanceof TextView)
			return ((TextView)v).getText()+";";
		String r="";
		// The instanceof test sits in the loop condition, so for a plain View the loop ends before
		// any cast to ViewGroup is tried.
		for(int i=0;v instanceof ViewGroup && i<((ViewGroup)v).getChildCount();i++)
			r+=text(((ViewGroup)v).getChildAt(i));
		return r;
	}

	/** The titles of the rows shown, ";"-joined. */
	static String titles(ListView l){
		String r="";
		for(int i=0;i<l.getAdapter().getCount();i++){
			// Passing a null convertView builds a fresh row for each position, so rows off screen
			// are read too. Rows without R.id.video_title add nothing.
			TextView t=l.getAdapter().getView(i, null, l).findViewById(R.id.video_title);
			if(t!=null)
				r+=t.getText()+";";
		}
		return r;
	}

	/**
	 * Builds the activity through create, start and resume with the extras "uid" and "type". The
	 * tests use type 0 for a user's own list and type 1 for the videos the user is on.
	 */
	static VideoListActivity open(int uid, int type){
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("type", type);
		return Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
	}

	static void search(VideoListActivity a, String q){
		EditText e=a.findViewById(R.id.search_edit);
		e.setText(q);
		// Fires the search action on the field directly, as the keyboard's search key would, with
		// no focus or soft keyboard involved.
		e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * kv alternates parameter names and values, and each value is turned to text with toString, so
	 * an odd count throws ArrayIndexOutOfBoundsException. The result stays null if success is
	 * never called.
	 */
	static JSONObject call(String method, Object... kv){
		APIRequest r=new APIRequest(method);
		for(int i=0;i<kv.length;i+=2)
			r.param((String)kv[i], kv[i+1].toString());
		// A one-element array, because the anonymous handler can only write through a local that
		// is effectively final.
		final JSONObject[] got=new JSONObject[1];
		r.handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				got[0]=o;
			}
		}).execSync();
		return got[0];
	}

	/** The titles of a user's videos on the server. */
	static String serverVideos(int uid) throws Exception{
		JSONArray a=call("video.get", "uid", uid).getJSONArray("response");
		String r="";
		// The loop starts at 1, so entry 0 of the response is left out of the titles.
		for(int i=1;i<a.length();i++)
			r+=a.getJSONObject(i).getString("title")+";";
		return r;
	}

	@Test
	public void videosFromMenuAlbumsSearchAndTagged(){
		MainActivity m=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu=MenuListView.lastInstance.list;
		// Matching the label followed by ";", as text builds it, keeps a longer label that begins
		// with the same word from matching.
		for(int i=0;i<menu.getAdapter().getCount();i++)
			if(text(menu.getAdapter().getView(i, null, menu)).startsWith(m.getString(R.string.videos)+";"))
				menu.performItemClick(null, i, 0);
		// The videos screen runs inside MainActivity's LocalActivityManager under the id
		// "custom_intent", not as a separately started activity.
		VideoListActivity a=(VideoListActivity)m.getLocalActivityManager().getActivity("custom_intent");
		final ListView l=TestEnv.find(a.getWindow().getDecorView(), ListView.class);
		// The check goes to idleUntil rather than being asserted once, because the rows fill only
		// after the list loads.
		TestEnv.idleUntil(() -> titles(l).equals("Harbour timelapse;Sea kayaking;"));

		// the playlist button: the album "Sea trips", then all again
		ViewGroup right=a.findViewById(R.id.title_buttons_container_right);
		// The playlist button is the last child of the right title-button container, and its
		// albums come up in an AlertDialog.
		right.getChildAt(right.getChildCount()-1).performClick();
		TestEnv.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView()!=null);
		AlertDialog albums=ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 picks the album "Sea trips", which narrows the list to its single video.
		shadowOf(albums).clickOnItem(1);
		TestEnv.idleUntil(() -> titles(l).equals("Sea kayaking;"));

		// search: a result plays at a tap
		search(a, "Bike");
		TestEnv.idleUntil(() -> titles(l).equals("Bike ride;"));
		// Header views come first in ListView positions, so getHeaderViewsCount() is the position
		// of the first result row.
		l.performItemClick(null, l.getHeaderViewsCount(), 0);
		Intent play=TestEnv.nextStarted();
		assertEquals(NewVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The tap starts the player with a VideoFile parcelable under "file"; vid 2 is Bike ride.
		assertEquals(2, ((VideoFile)play.getParcelableExtra("file")).vid);

		// the videos the user is on (profile counter 5)
		VideoListActivity tagged=open(1, 1);
		final ListView tl=TestEnv.find(tagged.getWindow().getDecorView(), ListView.class);
		TestEnv.idleUntil(() -> titles(tl).equals("Lantern festival;"));
	}

	@Test
	public void watchPlayPauseSeekLikeAndReplay() throws Exception{
		// as a video attachment opens it: no file URL yet, the player fetches it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestEnv.server().base()+"/video/2.mp4"), new ShadowMediaPlayer.MediaInfo(95000, 100));
		// No url field is set, so the player must get the file address itself. That address has to
		// match the media registered above: 95000 ms long with a preparation delay of 100 ms.
		VideoFile f=new VideoFile();
		f.oid=2;
		f.vid=2;
		f.title="Bike ride";
		f.duration=95;
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), NewVideoPlayerActivity.class);
		intent.putExtra("file", f);
		final NewVideoPlayerActivity p=Robolectric.buildActivity(NewVideoPlayerActivity.class, intent).setup().get();
		// it asks the music player to pause, and ends its own process when closed
		assertEquals(7, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getIntExtra("action", 0));
		// The manifest places the player in its own process, whose name ends in ":video".
		assertTrue(p.getPackageManager().getActivityInfo(new ComponentName(p, NewVideoPlayerActivity.class), 0).processName.endsWith(":video"));
		final TextView time=p.findViewById(R.id.video_time1);
		// Once video_progress_wrap is GONE, loading is over. Three seconds of idling then move the
		// shown time to 0:03.
		TestEnv.idleUntil(() -> p.findViewById(R.id.video_progress_wrap).getVisibility()==View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("0:03", time.getText().toString());

		// The button toggles. This press pauses, so three more idle seconds leave the shown time
		// unchanged.
		p.findViewById(R.id.video_btn).performClick();
		String paused=time.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(paused, time.getText().toString());

		SeekBar bar=p.findViewById(R.id.video_seekbar);
		// The activity's SeekBar callbacks are called directly around setProgress, since
		// setProgress alone does not act as a user drag.
		p.onStartTrackingTouch(bar);
		bar.setProgress(60);
		p.onStopTrackingTouch(bar);
		p.findViewById(R.id.video_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Progress 60 plus two seconds of play must read between 1:00 and 1:09, which shows the
		// bar counts seconds. Here it reads 1:02.
		assertTrue(time.getText().toString().startsWith("1:0"));

		// the end menu: Like (anna likes it already: it turns to unlike at once, then the server's count);
		// the count comes with the video's info, fetched on a worker beside the playback
		TestEnv.idleUntil(() -> ReflectionHelpers.<Integer>getField(p, "numLikes")==1);
		// Thirty-five idle seconds take playback from about 1:02 past the 95 s end, where the end
		// menu with Like and Replay appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
		final TextView like=p.findViewById(R.id.vbtn_like_text);
		assertEquals("Like (1)", like.getText().toString());
		p.findViewById(R.id.vbtn_like).performClick();
		// The label drops to 0 at once, before the server answers. The server's count is then
		// watched through likes.getList.
		assertEquals("Like (0)", like.getText().toString());
		TestEnv.idleUntil(() -> call("likes.getList", "type", "video", "owner_id", 2, "item_id", 2).getJSONObject("response").getInt("count")==0);

		p.findViewById(R.id.vbtn_replay).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(time.getText().toString().startsWith("0:0"));
		// After replay the time restarts at 0:0x, and vbtn_replay is no longer in the view tree.
		assertNull(p.findViewById(R.id.vbtn_replay));
	}

	@Test
	public void qualityDialogListsOnlyServedOnes(){
		// Only this URL gets media registered, with no preparation delay; url240 has none.
		String hq=TestEnv.server().base()+"/video/2.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hq), new ShadowMediaPlayer.MediaInfo(95000, 0));
		VideoFile f=new VideoFile();
		f.oid=2;
		f.vid=2;
		f.title="Bike ride";
		f.duration=95;
		f.url240=TestEnv.server().base()+"/video/1.mp4";
		f.url480=hq;
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), NewVideoPlayerActivity.class).putExtra("file", f);
		final NewVideoPlayerActivity p=Robolectric.buildActivity(NewVideoPlayerActivity.class, intent).setup().get();
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		// With two URL fields set, the quality dialog opens at once and lists only their labels.
		assertEquals("240;480", String.join(";", shadowOf(d).getItems()));
		// Item 1 is 480, the registered media, so loading completes and the progress view goes
		// GONE.
		shadowOf(d).clickOnItem(1);
		TestEnv.idleUntil(() -> p.findViewById(R.id.video_progress_wrap).getVisibility()==View.GONE);
	}

	@Test
	public void commentAndLikeMyVideo() throws Exception{
		// the own name and photo, as the start stores them
		NetworkStateReceiver.updateInfo(RuntimeEnvironment.getApplication());
		// The poster name checked below comes from the "username" entry that updateInfo stores in
		// the default SharedPreferences.
		TestEnv.idleUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences((String)null, 0).contains("username"));
		VideoListActivity a=open(Global.uid, 0);
		final ListView l=TestEnv.find(a.getWindow().getDecorView(), ListView.class);
		TestEnv.idleUntil(() -> titles(l).length()>0);
		l.performItemClick(null, l.getHeaderViewsCount(), 0);
		// Robolectric does not run started activities, so PostViewActivity is built from the
		// intent the row tap started.
		final PostViewActivity p=Robolectric.buildActivity(PostViewActivity.class, TestEnv.nextStarted()).setup().get();
		assertEquals("Anna Berg", ((TextView)p.findViewById(R.id.wall_view_poster_name)).getText().toString());

		p.findViewById(R.id.post_btn_like).performClick();
		TestEnv.idleUntil(() -> ((TextView)p.findViewById(R.id.post_btn_like)).getText().toString().equals(p.getString(R.string.unlike)));
		assertEquals(1, call("likes.getList", "type", "video", "owner_id", 1, "item_id", 1).getJSONObject("response").getInt("count"));

		((EditText)p.findViewById(R.id.wall_view_comment_edit)).setText("Lovely light");
		p.findViewById(R.id.wall_send_btn).performClick();
		final ViewGroup comments=p.findViewById(R.id.wall_view_scroll);
		// The sent comment becomes the scroll view's only child, shown under the signed-in user's
		// name.
		TestEnv.idleUntil(() -> comments.getChildCount()==1);
		assertEquals("Anna Berg", ((TextView)comments.getChildAt(0).findViewById(R.id.poster_name_view)).getText().toString());
		JSONArray c=call("video.getComments", "owner_id", 1, "vid", 1).getJSONArray("response");
		// As in serverVideos, entry 0 of the comments array is not a comment; the new comment is
		// entry 1.
		assertEquals("Lovely light", c.getJSONObject(1).getString("message"));
	}

	@Test
	public void addSomeonesVideoAndDeleteMine() throws Exception{
		final VideoListActivity a=open(Global.uid, 0);
		final ListView l=TestEnv.find(a.getWindow().getDecorView(), ListView.class);
		// The own list must have loaded before the search runs.
		TestEnv.idleUntil(() -> titles(l).length()>0);
		search(a, "Bike");
		TestEnv.idleUntil(() -> titles(l).equals("Bike ride;"));
		// The long-click listener is called directly. Item 1 of its menu adds the found video to
		// the own list, which is confirmed by a toast.
		l.getOnItemLongClickListener().onItemLongClick(l, null, l.getHeaderViewsCount(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestEnv.idleUntil(() -> ShadowToast.getTextOfLatestToast()!=null);
		assertEquals(a.getString(R.string.video_added, "Bike ride"), ShadowToast.getTextOfLatestToast());
		assertTrue(serverVideos(1).contains("Bike ride;"));

		// the copy, in my list opened again, is mine to delete
		final VideoListActivity b=open(Global.uid, 0);
		final ListView bl=TestEnv.find(b.getWindow().getDecorView(), ListView.class);
		TestEnv.idleUntil(() -> titles(bl).equals("Bike ride;Harbour timelapse;Sea kayaking;"));
		bl.getOnItemLongClickListener().onItemLongClick(bl, null, bl.getHeaderViewsCount(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Deleting needs the positive button of a confirmation dialog after the menu item is
		// chosen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestEnv.idleUntil(() -> titles(bl).equals("Harbour timelapse;Sea kayaking;"));
		assertEquals("Harbour timelapse;Sea kayaking;", serverVideos(1));
		// nor does it come back with the local filter
		((EditText)b.findViewById(R.id.search_edit)).setText("i");
		((EditText)b.findViewById(R.id.search_edit)).setText("");
		// Setting the filter to "i" and back to empty runs the local filter twice, and the deleted
		// video must stay gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Harbour timelapse;Sea kayaking;", titles(bl));
	}
}
