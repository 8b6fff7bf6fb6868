/*
 * Tests the photo screens as user 1 against a fresh stub server. It follows albums to the photo
 * grid to the viewer, covers a profile's photo strip, and checks the viewer's paging, tags, zoom,
 * likes, comments and menu actions, plus the separate comments screen. viewerIntent builds the
 * same Photo array a list screen would pass, so a viewer can start without going through a list.
 * tap waits for an adapter to fill before clicking a row. likes and comments ask the server
 * directly, so assertions check stored state and not only the screen. Private fields are read with
 * ReflectionHelpers to wait for loading to end, and later and tap(View) move the main looper's
 * clock so delayed posts and animations run.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syvitix.android.ChatActivity;
import com.syvitix.android.MainActivity;
import com.syvitix.android.MenuListView;
import com.syvitix.android.Photo;
import com.syvitix.android.PhotoAlbumListActivity;
import com.syvitix.android.PhotoCommentsActivity;
import com.syvitix.android.PhotoListActivity;
import com.syvitix.android.PhotoViewerActivity;
import com.syvitix.android.ProfilePhotosView;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.UserProfile;
import com.syvitix.android.WallActivity;
import com.syvitix.android.ZoomableImageView;
import com.syvitix.android.ui.ViewPager;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Photo albums and lists, the viewer, likes, comments, send, save and delete. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@Before
	public void setUp(){
		// A fresh server, then sign-in as user 1, before every test.
		TestEnv.server();
		TestEnv.signIn(1);
	}

	/** Taps the row of a list whose adapter has that many rows, at position pos. */
	static void tap(final AdapterView<?> list, final int count, int pos){
		// Adapters fill asynchronously, so this waits until at least count rows exist, header rows
		// included. The row's view is built from the adapter so the listener receives a real view
		// along with the row's position and id.
		TestEnv.idleUntil(() -> list.getAdapter().getCount()>=count);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	@Test
	public void albumsPhotosAndTheViewer(){
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		// the left menu's "Photos"
		ListAdapter menu=MenuListView.lastInstance.list.getAdapter();
		// The menu fills asynchronously, and more than 5 rows are needed before the scan.
		TestEnv.idleUntil(() -> menu.getCount()>5);
		int row=0;
		// Scans for the row whose item id is 2. That id is then passed as the clicked id.
		while(menu.getItemId(row)!=2)
			row++;
		MenuListView.lastInstance.list.performItemClick(null, row, 2);
		// Screens picked in the menu run inside MainActivity, so the album list is its current
		// activity.
		final Activity albums=main.getCurrentActivity();
		assertTrue(albums instanceof PhotoAlbumListActivity);
		// Waits for 2 album rows and taps the second one, which opens the grid titled "City".
		tap(TestEnv.find(albums.getWindow().getDecorView(), ListView.class), 2, 1);
		Intent open=shadowOf(albums).getNextStartedActivity();
		assertEquals(PhotoListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("City", open.getStringExtra("title"));
		PhotoListActivity list=Robolectric.buildActivity(PhotoListActivity.class, open).setup().get();
		tap(TestEnv.find(list.getWindow().getDecorView(), GridView.class), 1, 0);
		Intent view=shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), view.getComponent().getClassName());
		// The viewer receives the list as a parcelable array of Photo; the first photo of this
		// album has id 3.
		assertEquals(3, ((Photo)view.getParcelableArrayExtra("photo_list")[0]).id);
	}

	@Test
	public void photosOfAProfile(){
		final WallActivity wall=Robolectric.buildActivity(WallActivity.class, new Intent().putExtra("wall_id", 2)).setup().get();
		// The photos strip is the first child of the scroll container.
		final ViewGroup strip=(ViewGroup)((ViewGroup)wall.findViewById(R.id.profile_photos_scroll)).getChildAt(0);
		// the strip of the latest photos, then all of them
		TestEnv.idleUntil(() -> strip.getChildCount()>0);
		strip.getChildAt(0).performClick();
		Intent view=shadowOf(wall).getNextStartedActivity();
		assertEquals(9, ((Photo)view.getParcelableArrayExtra("photo_list")[0]).id);
		wall.findViewById(R.id.profile_photos_header).performClick();
		PhotoListActivity all=Robolectric.buildActivity(PhotoListActivity.class, shadowOf(wall).getNextStartedActivity()).setup().get();
		// Waits for all 6 cells and taps index 4. The viewer is told the list type, the total of
		// 6, and that it was not handed every photo. The fifth entry carries id 5.
		tap(TestEnv.find(all.getWindow().getDecorView(), GridView.class), 6, 4);
		view=shadowOf(all).getNextStartedActivity();
		assertEquals(2, view.getIntExtra("list_type", 0));
		assertEquals(6, view.getIntExtra("list_total", 0));
		assertTrue(view.getBooleanExtra("incomplete", false));
		assertEquals(5, ((Photo)view.getParcelableArrayExtra("photo_list")[4]).id);
		// the photos Boris is in
		Intent with=new Intent(wall, PhotoListActivity.class).putExtra("uid", 2).putExtra("type", 1);
		PhotoListActivity tagged=Robolectric.buildActivity(PhotoListActivity.class, with).setup().get();
		tap(TestEnv.find(tagged.getWindow().getDecorView(), GridView.class), 1, 0);
		assertEquals(1, ((Photo)shadowOf(tagged).getNextStartedActivity().getParcelableArrayExtra("photo_list")[0]).id);
	}

	/** The viewer as a list of photos of that owner opens it (PhotoListView.onItemClick), at photo index. */
	static Intent viewerIntent(int owner, int index, int... pids){
		// Builds one Photo per id, with the image URLs taken from the stub server's base. For
		// example, viewerIntent(1, 0, 1, 2) gives photos 1 and 2 of owner 1, with thumbnails at
		// .../img/p1_130x100.png and .../img/p2_130x100.png, opened at index 0.
		Photo[] list=new Photo[pids.length];
		for(int i=0;i<pids.length;i++){
			list[i]=new Photo();
			list[i].id=pids[i];
			list[i].ownerID=owner;
			list[i].thumbURL=TestEnv.server().base()+"/img/p"+pids[i]+"_130x100.png";
			list[i].fullURL=TestEnv.server().base()+"/img/p"+pids[i]+"_800x600.png";
		}
		return new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class).putExtra("photo_list", list)
			.putExtra("photo_index", index).putExtra("username", "Anna Berg");
	}

	static PhotoViewerActivity viewer(Intent intent){
		// the user's finger on the screen
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
	}

	static PhotoViewerActivity viewer(int index){
		// Photos 1 and 2 of user 1 with album id 1, opened at the given index.
		return viewer(viewerIntent(1, index, 1, 2).putExtra("aid", 1));
	}

	@Test
	public void viewerOfAMessagesPhotos(){
		// without the bottom bar: one zoomable image that swipes to the next photo
		final PhotoViewerActivity v=viewer(viewerIntent(1, 0, 1, 2).putExtra("hide_bottombar", true));
		final TextView number=(TextView)v.findViewById(R.id.photo_number);
		assertEquals("1 of 2", number.getText().toString());
		final ZoomableImageView image=(ZoomableImageView)v.findViewById(R.id.photo_imgview);
		TestEnv.idleUntil(() -> image.getBitmap()!=null);
		// Without the bottom bar, swiping the image itself moves to the next photo.
		TestEnv.swipe(image, 300, 20);
		// later is used because the page change and the new bitmap arrive through delayed posts.
		later(() -> "2 of 2".equals(number.getText().toString()) && image.getBitmap()!=null);
	}

	@Test
	public void viewerFetchesTheRestOfAList(){
		// Collects every ACTION_ADD_PHOTOS broadcast, so the test can see what the viewer fetched.
		final List<Intent> got=new CopyOnWriteArrayList<Intent>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver(){
			public void onReceive(Context c, Intent i){
				got.add(i);
			}
		}, new IntentFilter(ProfilePhotosView.ACTION_ADD_PHOTOS));
		// 3 of the 6 photos of Boris, as his profile opens them
		final PhotoViewerActivity v=viewer(viewerIntent(2, 2, 9, 8, 7).putExtra("list_type", 2).putExtra("list_uid", 2).putExtra("list_total", 6).putExtra("incomplete", true));
		TestEnv.idleUntil(() -> got.size()==1);
		// One broadcast carrying the 3 missing photos, that is 6 total minus 3 given.
		assertEquals(3, got.get(0).getParcelableArrayExtra("photos").length);
		// From index 2 to index 3, the first fetched photo, so the counter reads "4 of 6".
		TestEnv.swipe(TestEnv.find(v.getWindow().getDecorView(), ViewPager.class), 300, 20);
		final TextView number=(TextView)v.findViewById(R.id.photo_number);
		TestEnv.idleUntil(() -> "4 of 6".equals(number.getText().toString()));
		// Pages are fragments tagged "page" plus their index. Page 3's description comes from the
		// fetched photo's data.
		TestEnv.idleUntil(() -> "Trail".equals(((TextView)v.getFragmentManager().findFragmentByTag("page3").getView().findViewById(R.id.photo_descr_text)).getText().toString()));
		// not my photo: no delete
		PopupMenu pm=menu(v);
		// The photo's owner is user 2, not the signed-in user 1.
		assertFalse(pm.getMenu().findItem(R.id.photo_delete).isEnabled());
		pm.dismiss();
	}

	/** The viewer's own bottom bar (counters, likes, tags, comments) over the pages. */
	static View bar(PhotoViewerActivity v){
		// The bar is a sibling of the ViewPager, so the scan goes through the pager's parent for
		// its id. The bar must be there, because the loop has no end condition.
		ViewGroup top=(ViewGroup)TestEnv.find(v.getWindow().getDecorView(), ViewPager.class).getParent();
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
		// Photo 1 has one tag, shown once its info has loaded.
		TestEnv.idleUntil(() -> "1".equals(((TextView)bar.findViewById(R.id.photo_tags_n)).getText().toString()));
		bar.findViewById(R.id.photo_tags).performClick();
		AlertDialog dlg=(AlertDialog)ShadowDialog.getLatestDialog();
		// The dialog lists the tagged users by name. Picking one opens that user's wall, here
		// wall_id 2.
		assertEquals("Boris Lind", dlg.getListView().getAdapter().getItem(0));
		shadowOf(dlg).clickOnItem(0);
		assertEquals(2, shadowOf(v).getNextStartedActivity().getIntExtra("wall_id", 0));
		TestEnv.swipe(TestEnv.find(v.getWindow().getDecorView(), ViewPager.class), 300, 20);
		TestEnv.idleUntil(() -> "2 of 2".equals(number.getText().toString()));
		bar.findViewById(R.id.photo_tags).performClick();
		// Photo 2 has no tags, so a toast replaces the dialog.
		assertEquals("Nobody is tagged in this photo", ShadowToast.getTextOfLatestToast());
		// a tap hides the controls, a double tap zooms in
		final ZoomableImageView image=TestEnv.find(v.getFragmentManager().findFragmentByTag("page1").getView(), ZoomableImageView.class);
		// The controls hide after a delay, which later lets run.
		tap(image);
		later(() -> v.findViewById(R.id.photo_title).getVisibility()==View.GONE);
		// Each tap idles only 100 ms, so these two count as a double tap.
		tap(image);
		tap(image);
		float[] m=new float[9];
		// the zoom the animation goes to
		((Matrix)ReflectionHelpers.getField(image, "matrix")).getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01);
	}

	/** likes.count of a photo of user 1 on the server. */
	static int likes(int pid) throws Exception{
		// Asks the server as user 1 for photo "1_" plus pid. For pid 2 that is "1_2", and the
		// method returns likes.count of the first result.
		return ((JSONArray)TestEnv.server().call("photos.getById", Map.of("photos", "1_"+pid), 1)).getJSONObject(0).getJSONObject("likes").getInt("count");
	}

	@Test
	public void likeAndUnlike() throws Exception{
		// Index 1 is photo 2.
		final PhotoViewerActivity v=viewer(1);
		final TextView n=(TextView)bar(v).findViewById(R.id.photo_likes_n);
		// Waits for photo 2's info, so the like is applied to loaded counts and not to defaults.
		TestEnv.idleUntil(() -> ((Photo[])ReflectionHelpers.getField(v, "list"))[1].infoLoaded);
		bar(v).findViewById(R.id.photo_likes).performClick();
		// at once, then as the server counts
		assertEquals("1", n.getText().toString());
		// likeReq is null when no like request is pending, so the server count is read only after
		// it has answered.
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
		// Stores the name and photo that the viewer shows for the signed-in user's own new
		// comment.
		RuntimeEnvironment.getApplication().getSharedPreferences((String)null, 0).edit().putString("username", "Anna Berg")
			.putString("userphoto", TestEnv.server().base()+"/img/u1_50x50.png").commit();
		// The baseline comes from the server, so the test does not depend on how many comments are
		// seeded.
		final int n=comments();
		final PhotoViewerActivity v=viewer(0);
		// Page 0's fragment view is itself the ListView of comments, with the photo as its header
		// rows.
		final ListView list=(ListView)v.getFragmentManager().findFragmentByTag("page0").getView();
		// Comments start right after the headers, at index top. The comment just sent lands at
		// top+n.
		final int top=list.getHeaderViewsCount();
		TestEnv.idleUntil(() -> list.getAdapter().getCount()>top+n);
		View row=list.getAdapter().getView(top, null, list);
		// TestEnv.texts ends each text with a newline, so the two parts join to "text\nname\n".
		assertEquals("Great colours\nClara Moss\n", TestEnv.texts(row.findViewById(R.id.post_view))+TestEnv.texts(row.findViewById(R.id.poster_name_view)));
		// an empty comment is not sent, and the box stays usable
		final EditText edit=(EditText)v.findViewById(R.id.wall_view_comment_edit);
		// The comment box is empty, and it must still be enabled after the tap.
		v.findViewById(R.id.wall_send_btn).performClick();
		assertTrue(edit.isEnabled());
		edit.setText("Nice");
		v.findViewById(R.id.wall_send_btn).performClick();
		// the counter of the page, shown over its comments
		final TextView count=(TextView)list.findViewById(R.id.photo_comments_n);
		// The counter lives in the list's header. For example, with n = 1 it must read "2".
		TestEnv.idleUntil(() -> (n+1+"").equals(count.getText().toString()));
		row=list.getAdapter().getView(top+n, null, list);
		assertEquals("Nice\nAnna Berg\n", TestEnv.texts(row.findViewById(R.id.post_view))+TestEnv.texts(row.findViewById(R.id.poster_name_view)));
		// A sent comment clears the box.
		assertEquals("", edit.getText().toString());
		assertEquals(n+1, comments());
		// my photo: copy, delete, restore
		tap(list, top+n+1, top);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Great colours", ((ClipboardManager)v.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
		// The new comment at top+n is the user's own, and item 2 deletes it.
		tap(list, top+n+1, top+n);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(2);
		TestEnv.idleUntil(() -> (n+"").equals(count.getText().toString()));
		assertEquals(n, comments());
		// The deleted row stays in place with a restore button. Pressing it brings the comment
		// back on the server.
		list.getAdapter().getView(top+n, null, list).findViewById(R.id.comment_restore_btn).performClick();
		TestEnv.idleUntil(() -> (n+1+"").equals(count.getText().toString()));
		assertEquals(n+1, comments());
	}

	/** Opens the viewer's menu (the button in its title bar). */
	static PopupMenu menu(PhotoViewerActivity v){
		// The menu button is the last child of the title bar's right container.
		ViewGroup right=(ViewGroup)v.findViewById(R.id.photo_viewer_right);
		right.getChildAt(right.getChildCount()-1).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/**
	 * The popup is closed first, then its listener is called directly with the item found by id,
	 * as a pick would do.
	 */
	static void menu(PhotoViewerActivity v, int id){
		PopupMenu pm=menu(v);
		pm.dismiss();
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
	}

	@Test
	public void sendSaveAndDeleteMyPhoto() throws Exception{
		// all my photos, as my profile opens them; the oldest
		Intent open=new Intent(RuntimeEnvironment.getApplication(), PhotoListActivity.class).putExtra("uid", 1).putExtra("type", 2);
		final PhotoListActivity list=Robolectric.buildActivity(PhotoListActivity.class, open).setup().get();
		final GridView grid=TestEnv.find(list.getWindow().getDecorView(), GridView.class);
		// Waits for 5 cells and taps index 4, which is photo 10.
		tap(grid, 5, 4);
		final PhotoViewerActivity v=Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// loaded turns true once the viewer has the photo's info. Send, save and delete wait for
		// it.
		TestEnv.idleUntil(() -> ReflectionHelpers.getField(v, "loaded"));
		// send to Boris: the friend picked, the chat opens with the photo
		menu(v, R.id.photo_send);
		ShadowActivity.IntentForResult pick=shadowOf(v).getNextStartedActivityForResult();
		// The friend list is opened in selection mode, and its result is returned below as the
		// chosen profile.
		assertTrue(pick.intent.getBooleanExtra("select", false));
		UserProfile boris=new UserProfile();
		boris.uid=2;
		boris.fullName="Boris Lind";
		shadowOf(v).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("profile", (Parcelable)boris));
		Activity chat=Robolectric.buildActivity(ChatActivity.class, shadowOf(v).getNextStartedActivity()).setup().get();
		chat.findViewById(R.id.chat_send_btn).performClick();
		// Sending from the chat stores a message whose attachments hold photo 10 of owner 1.
		TestEnv.idleUntil(() -> TestEnv.server().state.all("messages").toString().contains("[\"photo1_10\"]"));
		// save
		menu(v, R.id.photo_save);
		TestEnv.idleUntil(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
		// The file is named after the full-size URL's last path segment.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "VK/p10_800x600.png").length()>0);
		// delete: the viewer closes, the list drops it
		menu(v, R.id.photo_delete);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil(() -> v.isFinishing() && grid.getAdapter().getCount()==4);
		assertFalse(TestEnv.server().state.all("photos").toString().contains("p10_"));
	}

	@Test
	public void photoCommentsScreen() throws Exception{
		// Reuses viewerIntent to build photo 1 of user 1.
		Photo p=(Photo)viewerIntent(1, 0, 1).getParcelableArrayExtra("photo_list")[0];
		p.descr="Sunset";
		final int n=comments();
		final Activity a=Robolectric.buildActivity(PhotoCommentsActivity.class, new Intent().putExtra("photo", p)).setup().get();
		final ViewGroup l=(ViewGroup)a.findViewById(R.id.wall_view_scroll);
		// This screen shows the author's name before the text, the reverse of the viewer's rows.
		TestEnv.idleUntil(() -> TestEnv.texts(l).contains("Clara Moss\nGreat colours"));
		final EditText edit=(EditText)a.findViewById(R.id.wall_view_comment_edit);
		// (Robolectric keeps the focus for getCurrentFocus apart)
		shadowOf(a).setCurrentFocus(edit);
		// too short to send: the field stays open
		a.findViewById(R.id.wall_send_btn).performClick();
		assertTrue(edit.isEnabled());
		edit.setText("Nice!");
		a.findViewById(R.id.wall_send_btn).performClick();
		// Waits for all three at once: the box cleared, the server count up by one, and the text
		// shown.
		TestEnv.idleUntil(() -> edit.getText().length()==0 && comments()==n+1 && TestEnv.texts(l).contains("Nice!"));
	}

	/** The count of comments on photo 1 on the server. */
	static int comments() throws Exception{
		// Element 0 of photos.getComments is the count, read as user 1 for photo 1 of owner 1.
		return ((JSONArray)TestEnv.server().call("photos.getComments", Map.of("owner_id", "1", "pid", "1"), 1)).getInt(0);
	}

	/** As TestEnv.idleUntil, with the clock of the main looper going on (delayed posts). */
	static void later(final Callable<Boolean> cond){
		// Each poll moves the main looper's clock 50 ms before it checks the condition, so posts
		// delayed for that long get to run.
		TestEnv.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cond.call();
		});
	}

	static void tap(View v){
		// A down and an up at the same point, 50 ms apart, so it counts as a tap and not a long
		// press. The 100 ms idle then runs what the tap posts.
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t+50, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
