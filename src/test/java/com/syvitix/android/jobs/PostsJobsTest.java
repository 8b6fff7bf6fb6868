package com.syvitix.android.jobs;

import static com.syvitix.android.jobs.NewsJobsTest.entries;
import static com.syvitix.android.jobs.NewsJobsTest.loading;
import static com.syvitix.android.jobs.NewsJobsTest.open;
import static com.syvitix.android.jobs.NewsJobsTest.page;
import static com.syvitix.android.jobs.NewsJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvitix.android.GeoAttachment;
import com.syvitix.android.NewPostActivity;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.NewsView;
import com.syvitix.android.NewsfeedActivity;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.R;
import com.syvitix.android.TestEnv;
import com.syvitix.android.WallActivity;
import com.syvitix.android.cache.NewsfeedCache;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** C. Posts: J12 write a post, J13 likes and poll voters, J64 the news widget (user 1). */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {
	Application app=RuntimeEnvironment.getApplication();

	@Before
	public void setUp(){
		TestEnv.server();
		TestEnv.signIn(1);
	}

	static NewsView wall(WallActivity a){
		return ReflectionHelpers.getField(a, "wallView");
	}

	/** The composer as that Intent opens it; types the text. */
	static NewPostActivity compose(Intent i, String text){
		NewPostActivity np=Robolectric.buildActivity(NewPostActivity.class, i).setup().get();
		((EditText)np.findViewById(R.id.status_text_edit)).setText(text);
		return np;
	}

	static void send(Activity np){
		((ViewGroup)np.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
	}

	@Test
	public void writePosts() throws Exception {
		NewsfeedActivity a=open();
		NewsView news=page(a, "newsView");
		TestEnv.idleUntil(() -> entries(news).size()>0 && !loading(news));
		NewsView own=wall(Robolectric.buildActivity(WallActivity.class).setup().get());
		WallActivity club=Robolectric.buildActivity(WallActivity.class, new Intent(app, WallActivity.class).putExtra("wall_id", -1)).setup().get();
		TestEnv.idleUntil(() -> entries(wall(club)).size()>0 && !loading(wall(club)));
		started();

		// News "write": a text and the place on my wall
		((ViewGroup)a.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
		NewPostActivity np=compose(started(), "Hello harbour");
		Location l=new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(59.9);
		l.setLongitude(30.3);
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		np.findViewById(R.id.newpost_att_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		send(np);
		assertTrue(np.isFinishing());
		TestEnv.idleUntil(() -> "Hello harbour".equals(entries(news).get(0).text) && "Hello harbour".equals(entries(own).get(0).text));
		assertEquals("Hello harbour", NewsfeedCache.get(app)[0].text);
		assertTrue(entries(own).get(0).attachments.get(0) instanceof GeoAttachment);

		// the club wall's "+": a photo from the gallery, posted as the club
		wall(club).findViewById(R.id.profile_wall_plus).performClick();
		np=compose(started(), "Club photo");
		np.findViewById(R.id.newpost_att_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Uri uri=Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
		shadowOf(np).receiveResult(shadowOf(np).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		send(np);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestEnv.idleUntil(() -> "Club photo".equals(entries(wall(club)).get(0).text) && "Club photo".equals(entries(news).get(0).text));
		NewsEntry e=entries(wall(club)).get(0);
		assertEquals(-1, e.userID);
		assertTrue(e.attachments.get(0) instanceof PhotoAttachment);
	}
}
