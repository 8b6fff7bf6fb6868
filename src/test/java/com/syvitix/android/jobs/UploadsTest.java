/*
 * Robolectric tests of the upload paths: adding a photo to an album from its screen or through the
 * profile's camera option, sharing pictures, text, documents, audio and video into the app,
 * sending photos into an album, and resending or dropping a post that failed. Media, registered
 * under the authority "media" in setUp, stands in for the system media store: each row is a file
 * in the external cache directory, keyed by its 1-based number. Each test drives the UI, runs the
 * queued services with TestEnv.startServices, and then waits until the stub server's state or an
 * on-screen list shows the result.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.syvitix.android.Global;
import com.syvitix.android.NetworkStateReceiver;
import com.syvitix.android.NewPostActivity;
import com.syvitix.android.PhotoAlbumListActivity;
import com.syvitix.android.PhotoListActivity;
import com.syvitix.android.R;
import com.syvitix.android.SendActivity;
import com.syvitix.android.SendSinglePhotoActivity;
import com.syvitix.android.SendToAlbumActivity;
import com.syvitix.android.TestEnv;
import com.syvitix.android.UploadErrorActivity;
import com.syvitix.android.WallActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Photos into albums, sharing into the app, a failed post sent again. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

	/**
	 * The system's media store as the gallery and the camera leave it: content://media/... rows,
	 * each a file (its name gives its type and title); the camera's insert makes an empty row.
	 */
	public static class Media extends ContentProvider{
		/**
		 * Static and keyed by the row number as a string; setUp clears it so numbering starts at 1
		 * in each test.
		 */
		static Map<String, File> rows=new HashMap<String, File>();

		static Uri add(String name, byte[] data) throws Exception{
			File f=new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
			Files.write(f.toPath(), data);
			rows.put(rows.size()+1+"", f);
			return Uri.parse("content://media/external/file/"+rows.size());
		}
		public boolean onCreate(){
			return true;
		}
		public String getType(Uri uri){
			// The MIME type is guessed from the file's extension; an unknown row throws
			// NullPointerException.
			return URLConnection.guessContentTypeFromName(rows.get(uri.getLastPathSegment()).getName());
		}
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort){
			// Ignores the projection and returns one "title" column: the name up to its first dot,
			// so "Band - Song.mp3" gives "Band - Song".
			MatrixCursor c=new MatrixCursor(new String[]{"title"});
			c.addRow(new Object[]{rows.get(uri.getLastPathSegment()).getName().replaceFirst("\\..*", "")});
			return c;
		}
		public Uri insert(Uri uri, ContentValues values){
			try{
				// The caller's title becomes a .jpg name with no content; the test writes the
				// picture into the row afterwards, as a camera would.
				return add(values.getAsString("title")+".jpg", new byte[0]);
			}catch(Exception x){
				throw new RuntimeException(x);
			}
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{
			// The mode string, such as "r" or "w", is turned into ParcelFileDescriptor flags for
			// the row's file.
			return ParcelFileDescriptor.open(rows.get(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
		}
		public int delete(Uri uri, String selection, String[] args){
			// Deletion and update change nothing and report zero rows.
			return 0;
		}
		public int update(Uri uri, ContentValues values, String selection, String[] args){
			return 0;
		}
	}

	@Before
	public void setUp(){
		// The server is reset first so that album counts start from the stub's data.
		TestEnv.server();
		TestEnv.signIn(1);
		Media.rows.clear();
		Robolectric.buildContentProvider(Media.class).create("media");
	}

	/** The photos of an album on the server. */
	static JSONArray album(int uid, int aid) throws Exception{
		// Queried as the album's owner, so the result is the owner's view of the album.
		return (JSONArray)TestEnv.server().call("photos.get", Map.of("uid", uid+"", "aid", aid+""), uid);
	}

	/** The last button a screen put in its title bar. */
	static void titleButton(Activity a){
		ViewGroup right=(ViewGroup)a.findViewById(R.id.title_buttons_container_right);
		// Clicks the last child of the right title-bar container, the button added most recently.
		right.getChildAt(right.getChildCount()-1).performClick();
	}

	@Test
	public void addAPhotoToMyAlbum() throws Exception{
		Intent open=new Intent(RuntimeEnvironment.getApplication(), PhotoListActivity.class).putExtra("aid", 2).putExtra("oid", 1).putExtra("title", "City");
		ActivityController<PhotoListActivity> albumScreen=Robolectric.buildActivity(PhotoListActivity.class, open).setup();
		final PhotoListActivity album=albumScreen.get();
		final GridView grid=TestEnv.find(album.getWindow().getDecorView(), GridView.class);
		final int n=album(1, 2).length();
		// Waits until the grid shows every photo the server has for album 2 of user 1.
		TestEnv.idleUntil(() -> grid.getAdapter().getCount()==n);
		// "+": no camera here, so the gallery opens at once
		titleButton(album);
		ShadowActivity.IntentForResult pick=shadowOf(album).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked=Media.add("bridge.png", new byte[]{1, 2, 3});
		shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The caption screen is built from the intent the album screen started after the pick.
		Activity send=Robolectric.buildActivity(SendSinglePhotoActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
		((EditText)send.findViewById(R.id.photo_descr)).setText("Sunset");
		titleButton(send);
		TestEnv.startServices();
		// The grid must grow by one after the upload; the new photo's "text" on the server must be
		// the caption.
		TestEnv.idleUntil(() -> grid.getAdapter().getCount()==n+1);
		assertEquals("Sunset", album(1, 2).getJSONObject(n).getString("text"));
		// closed, the screen takes no more of them
		albumScreen.pause().stop().destroy();
		// After destroy, nothing may stay registered for ACTION_PHOTO_ADDED.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(PhotoListActivity.ACTION_PHOTO_ADDED)).isEmpty());
	}

	@Test
	public void cameraPhotoIntoAnAlbumFromMyProfile() throws Exception{
		// Reporting a camera makes the app offer the camera-or-gallery choice.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
		// once connected, the app keeps my profile (its photos) for my page (its long poll is no part of this)
		NetworkStateReceiver.updateInfo(RuntimeEnvironment.getApplication());
		// Clears the services started by the network update so that only the upload is run later.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// The plus button needs the stored profile photos, so the test waits for "userphotos" to
		// be filled.
		TestEnv.idleUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences((String)null, 0).getString("userphotos", "").length()>0);
		Intent open=new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("wall_id", 1);
		final WallActivity wall=Robolectric.buildActivity(WallActivity.class, open).setup().get();
		// Waits until the button exists and has a click handler.
		TestEnv.idleUntil(() -> wall.findViewById(R.id.profile_photos_plus)!=null && wall.findViewById(R.id.profile_photos_plus).hasOnClickListeners());
		wall.findViewById(R.id.profile_photos_plus).performClick();
		// Waits past the progress dialog to the album list, then picks its second entry.
		TestEnv.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(1);
		// camera or gallery: the camera, which fills the row it is given
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult shot=shadowOf(wall).getNextStartedActivityForResult();
		// The output Uri is the empty row that Media.insert created; writing bytes into it stands
		// for the photo taken.
		Uri out=shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(Media.rows.get(out.getLastPathSegment()).toPath(), new byte[]{4, 5, 6});
		final int n=album(1, 2).length();
		// No data intent is passed back, because the camera returns the picture through
		// EXTRA_OUTPUT.
		shadowOf(wall).receiveResult(shot.intent, Activity.RESULT_OK, null);
		Activity send=Robolectric.buildActivity(SendSinglePhotoActivity.class, shadowOf(wall).getNextStartedActivity()).setup().get();
		titleButton(send);
		TestEnv.startServices();
		TestEnv.idleUntil(() -> album(1, 2).length()==n+1);
	}

	/** The app picked in the share sheet for that stream (or text): SendActivity. */
	static Activity share(Intent send){
		// Sets ACTION_SEND on the given intent and builds SendActivity directly, as a share-sheet
		// choice would.
		return Robolectric.buildActivity(SendActivity.class, send.setAction(Intent.ACTION_SEND)).setup().get();
	}

	static int count(String section) throws Exception{
		// Counts every entry of that section in the stub server's state.
		return TestEnv.server().state.all(section).size();
	}

	@Test
	public void shareIntoTheApp() throws Exception{
		Application app=RuntimeEnvironment.getApplication();
		// a picture and a text: a new post
		Uri png=Media.add("cat.png", new byte[]{1});
		// An image stream with text should open NewPostActivity carrying the Uri as photoURI and
		// the text.
		Activity a=share(new Intent().putExtra(Intent.EXTRA_STREAM, png).putExtra(Intent.EXTRA_TEXT, "Look"));
		Intent post=shadowOf(a).getNextStartedActivity();
		assertEquals(NewPostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(png, post.getParcelableExtra("photoURI"));
		assertEquals("Look", post.getStringExtra("text"));
		// A text link with a subject opens a post whose link_title is the subject.
		post=shadowOf(share(new Intent().putExtra(Intent.EXTRA_TEXT, "http://a.example/x").putExtra(Intent.EXTRA_SUBJECT, "X"))).getNextStartedActivity();
		assertEquals("X", post.getStringExtra("link_title"));
		// a document, an mp3, a video named in the dialog: uploads
		int docs=count("docs"), audio=count("audio"), videos=count("videos");
		File pdf=new File(app.getExternalCacheDir(), "a.pdf");
		Files.write(pdf.toPath(), new byte[]{2});
		share(new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)));
		share(new Intent().putExtra(Intent.EXTRA_STREAM, Media.add("Band - Song.mp3", new byte[]{3})));
		a=share(new Intent().putExtra(Intent.EXTRA_STREAM, Media.add("Trip.mp4", new byte[]{4})));
		AlertDialog dlg=(AlertDialog)ShadowDialog.getLatestDialog();
		// The video's name dialog is prefilled with the provider's title, the file name without
		// its extension.
		assertEquals("Trip", TestEnv.find(dlg.getWindow().getDecorView(), EditText.class).getText().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final Activity video=a;
		// The uploads are queued by the time the screen finishes, so the services run only after
		// that.
		TestEnv.idleUntil(() -> video.isFinishing());
		TestEnv.startServices();
		TestEnv.idleUntil(() -> count("docs")==docs+1 && count("audio")==audio+1 && count("videos")==videos+1);
		// The new video is appended, so it sits at the index of the old count.
		assertEquals("Trip", TestEnv.server().state.all("videos").get(videos).getString("title"));
		// a file of the app's own: refused
		share(new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.getFilesDir(), "session"))));
		assertEquals("This content can't be shared", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	/** Shares the photos into SendToAlbumActivity and picks album number pick of its list. */
	static Activity shareToAlbum(ArrayList<Uri> photos, int pick){
		// Several photos go as ACTION_SEND_MULTIPLE with an ArrayList extra; a single one as
		// ACTION_SEND with one Uri.
		Intent send=new Intent(photos.size()>1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		if(photos.size()>1)
			send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
		else
			send.putExtra(Intent.EXTRA_STREAM, photos.get(0));
		Activity a=Robolectric.buildActivity(SendToAlbumActivity.class, send).setup().get();
		// Waits past the loading dialog to the album list before choosing entry pick.
		TestEnv.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(pick);
		return a;
	}

	@Test
	public void sharePhotosIntoAnAlbum() throws Exception{
		ArrayList<Uri> two=new ArrayList<Uri>();
		two.add(Media.add("a.png", new byte[]{1}));
		two.add(Media.add("b.png", new byte[]{2}));
		final int n=album(1, 2).length();
		// With two photos and entry 1 chosen, both go straight to album 2 of user 1.
		shareToAlbum(two, 1);
		TestEnv.startServices();
		TestEnv.idleUntil(() -> album(1, 2).length()==n+2);
		// one photo: its caption first
		Activity a=shareToAlbum(new ArrayList<Uri>(two.subList(0, 1)), 0);
		Intent caption=shadowOf(a).getNextStartedActivity();
		assertEquals(SendSinglePhotoActivity.class.getName(), caption.getComponent().getClassName());
		assertEquals("1", ((HashMap<?, ?>)caption.getSerializableExtra("req_params")).get("aid"));
		// Clara has no album: a new one is made for them
		TestEnv.signIn(3);
		shareToAlbum(two, 0);
		// Waits until an upload service has been queued before running the services.
		TestEnv.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()!=null);
		TestEnv.startServices();
		// The new album is expected at index 3 of the server's albums, owned by user 3 and titled
		// "Shared photos".
		final JSONObject album=TestEnv.server().state.all("albums").get(3);
		assertEquals(3, album.getInt("owner_id"));
		assertEquals("Shared photos", album.getString("title"));
		TestEnv.idleUntil(() -> album(3, album.getInt("aid")).length()==2);
	}

	/** Writes a post that fails to go (no connection to the server), and opens its failure notification. */
	static Activity failedPost(String text){
		Application app=RuntimeEnvironment.getApplication();
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification 200 so the wait below sees only this post's failure.
		nm.cancel(200);
		// Points the API host at an address the test expects to refuse connections, so the send
		// fails.
		app.getSharedPreferences((String)null, 0).edit().putString("api_host", "http://127.0.0.1:1").commit();
		Activity post=Robolectric.buildActivity(NewPostActivity.class).setup().get();
		((EditText)post.findViewById(R.id.status_text_edit)).setText(text);
		titleButton(post);
		TestEnv.idleUntil(() -> shadowOf(nm).getNotification(200)!=null);
		// TestEnv.server() is called again once the failure notification is up.
		TestEnv.server();
		// the user is on some screen of the app, and taps the notification
		Robolectric.buildActivity(PhotoAlbumListActivity.class).setup();
		Intent open=shadowOf(shadowOf(nm).getNotification(200).contentIntent).getSavedIntent();
		// The notification's saved intent opens UploadErrorActivity, which shows the choice to
		// resend or drop the post.
		return Robolectric.buildActivity(UploadErrorActivity.class, open).setup().get();
	}

	static boolean posted(String text) throws Exception{
		// Matches the quoted text anywhere in the serialized posts, so it must equal a whole
		// string value.
		return TestEnv.server().state.all("posts").toString().contains("\""+text+"\"");
	}

	@Test
	public void failedPostAgainOrDropped() throws Exception{
		NotificationManager nm=(NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		failedPost("Hello again");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idleUntil(() -> posted("Hello again"));
		assertEquals(null, shadowOf(nm).getNotification(200));
		failedPost("Never mind");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Global.errPosts.isEmpty());
		assertEquals(null, shadowOf(nm).getNotification(200));
		assertTrue(!posted("Never mind"));
	}
}
