package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.MainActivity;
import com.syvitix.android.MenuListView;
import com.syvitix.android.Photo;
import com.syvitix.android.PhotoAlbumListActivity;
import com.syvitix.android.PhotoListActivity;
import com.syvitix.android.PhotoViewerActivity;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.ZoomableImageView;
import com.syvitix.android.ui.ViewPager;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J35-J40: photo albums and lists, the viewer, likes, comments, send, save and delete. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@Before
	public void setUp(){
		TestEnv.server();
		TestEnv.signIn(1);
		org.robolectric.shadows.ShadowLog.stream=System.out;
	}

	/** The first view of that class under v. */
	static <T extends View> T find(View v, Class<T> cls){
		if(cls.isInstance(v))
			return cls.cast(v);
		for(int i=0;v instanceof ViewGroup && i<((ViewGroup)v).getChildCount();i++){
			T r=find(((ViewGroup)v).getChildAt(i), cls);
			if(r!=null)
				return r;
		}
		return null;
	}

	static void swipe(View v, float from, float to){
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for(int i=1;i<=10;i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t+i*10, MotionEvent.ACTION_MOVE, from+(to-from)*i/10, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t+110, MotionEvent.ACTION_UP, to, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the row of a list whose adapter has that many rows, at position pos. */
	static void tap(final AdapterView<?> list, final int count, int pos){
		TestEnv.idleUntil(() -> list.getAdapter().getCount()>=count);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	@Test
	public void albumsPhotosAndTheViewer(){
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		// the left menu's "Photos"
		ListAdapter menu=MenuListView.lastInstance.list.getAdapter();
		TestEnv.idleUntil(() -> menu.getCount()>5);
		int row=0;
		while(menu.getItemId(row)!=2)
			row++;
		MenuListView.lastInstance.list.performItemClick(null, row, 2);
		final Activity albums=main.getLocalActivityManager().getActivity("custom_intent");
		assertTrue(albums instanceof PhotoAlbumListActivity);
		tap(find(albums.getWindow().getDecorView(), ListView.class), 2, 1);
		Intent open=shadowOf(albums).getNextStartedActivity();
		assertEquals(PhotoListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("City", open.getStringExtra("title"));
		PhotoListActivity list=Robolectric.buildActivity(PhotoListActivity.class, open).setup().get();
		tap(find(list.getWindow().getDecorView(), android.widget.GridView.class), 1, 0);
		Intent view=shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(3, ((Photo)view.getParcelableArrayExtra("photo_list")[0]).id);
	}

	/** The viewer as an album of user 1 opens it (PhotoListView.onItemClick), at photo index. */
	static PhotoViewerActivity viewer(int index){
		Photo[] album=new Photo[2];
		for(int i=0;i<2;i++){
			album[i]=new Photo();
			album[i].id=i+1;
			album[i].ownerID=1;
			album[i].albumID=1;
			album[i].thumbURL=TestEnv.server().base()+"/img/p"+(i+1)+"_130x100.png";
			album[i].fullURL=TestEnv.server().base()+"/img/p"+(i+1)+"_800x600.png";
		}
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class);
		intent.putExtra("photo_list", album);
		intent.putExtra("photo_index", index);
		intent.putExtra("aid", 1);
		intent.putExtra("username", "Anna Berg");
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
	}

	/** The viewer's own bottom bar (counters, likes, tags, comments) over the pages. */
	static View bar(PhotoViewerActivity v){
		ViewGroup top=(ViewGroup)find(v.getWindow().getDecorView(), ViewPager.class).getParent();
		for(int i=0;;i++)
			if(top.getChildAt(i).getId()==R.id.photo_bottom_panel)
				return top.getChildAt(i);
	}

	@Test
	public void viewerSwipesZoomsAndShowsTags(){
		final PhotoViewerActivity v=viewer(0);
		final TextView number=(TextView)v.findViewById(R.id.photo_number);
		assertEquals("1 of 2", number.getText().toString());
		final View bar=bar(v);
		TestEnv.idleUntil(() -> "1".equals(((TextView)bar.findViewById(R.id.photo_tags_n)).getText().toString()));
		bar.findViewById(R.id.photo_tags).performClick();
		AlertDialog dlg=(AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Boris Lind", dlg.getListView().getAdapter().getItem(0));
		shadowOf(dlg).clickOnItem(0);
		assertEquals(2, shadowOf(v).getNextStartedActivity().getIntExtra("wall_id", 0));
		swipe(find(v.getWindow().getDecorView(), ViewPager.class), 300, 20);
		TestEnv.idleUntil(() -> "2 of 2".equals(number.getText().toString()));
		bar.findViewById(R.id.photo_tags).performClick();
		assertEquals("Nobody is tagged in this photo", ShadowToast.getTextOfLatestToast());
		// a tap hides the controls, a double tap zooms in
		final ZoomableImageView image=find(v.getFragmentManager().findFragmentByTag("page1").getView(), ZoomableImageView.class);
		tap(image);
		later(() -> v.findViewById(R.id.photo_title).getVisibility()==View.GONE);
		tap(image);
		tap(image);
		float[] m=new float[9];
		// the zoom the animation goes to
		((Matrix)ReflectionHelpers.getField(image, "matrix")).getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01);
	}

	/** likes.count of a photo of user 1 on the server. */
	static int likes(int pid) throws Exception{
		return ((JSONArray)TestEnv.server().call("photos.getById", Map.of("photos", "1_"+pid), 1)).getJSONObject(0).getJSONObject("likes").getInt("count");
	}

	@Test
	public void likeAndUnlike() throws Exception{
		final PhotoViewerActivity v=viewer(1);
		final TextView n=(TextView)bar(v).findViewById(R.id.photo_likes_n);
		TestEnv.idleUntil(() -> ReflectionHelpers.getField(v.getFragmentManager().findFragmentByTag("page1"), "infoRequest")==null);
		bar(v).findViewById(R.id.photo_likes).performClick();
		// at once, then as the server counts
		assertEquals("1", n.getText().toString());
		TestEnv.idleUntil(() -> ReflectionHelpers.getField(v, "likeReq")==null);
		assertEquals(1, likes(2));
		// a second tap before the first one's answer sends it again: one unlike
		bar(v).findViewById(R.id.photo_likes).performClick();
		bar(v).findViewById(R.id.photo_likes).performClick();
		assertEquals("0", n.getText().toString());
		TestEnv.idleUntil(() -> ReflectionHelpers.getField(v, "likeReq")==null);
		assertEquals(0, likes(2));
	}

	@Test
	public void commentsAddDeleteRestore() throws Exception{
		RuntimeEnvironment.getApplication().getSharedPreferences((String)null, 0).edit().putString("username", "Anna Berg")
			.putString("userphoto", TestEnv.server().base()+"/img/u1_50x50.png").commit();
		final PhotoViewerActivity v=viewer(0);
		final ListView list=(ListView)v.getFragmentManager().findFragmentByTag("page0").getView();
		final int top=list.getHeaderViewsCount();
		TestEnv.idleUntil(() -> list.getAdapter().getCount()>top+1);
		View row=list.getAdapter().getView(top, null, list);
		assertEquals("Great colours", ((TextView)row.findViewById(R.id.post_view)).getText().toString());
		assertEquals("Clara Moss", ((TextView)row.findViewById(R.id.poster_name_view)).getText().toString());
		// an empty comment is not sent, and the box stays usable
		final EditText edit=(EditText)v.findViewById(R.id.wall_view_comment_edit);
		v.findViewById(R.id.wall_send_btn).performClick();
		assertTrue(edit.isEnabled());
		edit.setText("Nice");
		v.findViewById(R.id.wall_send_btn).performClick();
		// the counter of the page, shown over its comments
		final TextView n=(TextView)list.findViewById(R.id.photo_comments_n);
		TestEnv.idleUntil(() -> "2".equals(n.getText().toString()));
		row=list.getAdapter().getView(top+1, null, list);
		assertEquals("Nice", ((TextView)row.findViewById(R.id.post_view)).getText().toString());
		assertEquals("Anna Berg", ((TextView)row.findViewById(R.id.poster_name_view)).getText().toString());
		assertEquals("", edit.getText().toString());
		assertEquals(2, comments());
		// my photo: copy, delete, restore
		tap(list, top+2, top);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Great colours", ((ClipboardManager)v.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
		tap(list, top+2, top+1);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(2);
		TestEnv.idleUntil(() -> "1".equals(n.getText().toString()));
		assertEquals(1, comments());
		list.getAdapter().getView(top+1, null, list).findViewById(R.id.comment_restore_btn).performClick();
		TestEnv.idleUntil(() -> "2".equals(n.getText().toString()));
		assertEquals(2, comments());
	}

	/** The count of comments on photo 1 on the server. */
	static int comments() throws Exception{
		return ((JSONArray)TestEnv.server().call("photos.getComments", Map.of("owner_id", "1", "pid", "1"), 1)).getInt(0);
	}

	/** As TestEnv.idleUntil, with the clock of the main looper going on (delayed posts). */
	static void later(final Callable<Boolean> cond){
		TestEnv.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cond.call();
		});
	}

	static void tap(View v){
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t+50, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
