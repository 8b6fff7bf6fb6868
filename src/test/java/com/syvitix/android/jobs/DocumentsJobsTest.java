/*
 * Drives DocumentsActivity and document attachments against the stub server, signed in as user 1
 * before each test. open builds the activity from an intent and waits until its list holds rows
 * beyond the footer, so callers read loaded data. listOpenAndSelect reads the rows, taps one to
 * view it, then reopens the list in select mode, where a tap finishes the activity with the
 * Document as its result. gifAttachmentsPlayInlineOneAtATime builds doc attachments from JSON
 * through doc and checks that gif ones toggle an inline GifView one at a time, while other
 * documents and a long press open the file's URL.
 */
package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvitix.android.Attachment;
import com.syvitix.android.DocumentsActivity;
import com.syvitix.android.TestEnv;
import com.syvitix.android.api.Document;
import com.syvitix.android.ui.GifView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Documents, their list (open one, pick one for an attachment) and document attachments. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobsTest {
	@Before
	public void setUp(){
		TestEnv.server();
		// Each test runs as user 1; the select-mode list, which has no oid, shows this user's own
		// documents.
		TestEnv.signIn(1);
	}

	static DocumentsActivity open(Intent intent){
		DocumentsActivity a=Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
		final ListView l=TestEnv.find(a.getWindow().getDecorView(), ListView.class);
		// The adapter's count includes footer views, such as a loading row, so a count above the
		// footer count means at least one document row has arrived.
		TestEnv.idleUntil(() -> l.getAdapter().getCount()>l.getFooterViewsCount());
		return a;
	}

	@Test
	public void listOpenAndSelect(){
		// as the profile's documents counter opens them
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), DocumentsActivity.class);
		intent.putExtra("oid", 1);
		DocumentsActivity a=open(intent);
		ListView l=TestEnv.find(a.getWindow().getDecorView(), ListView.class);
		String rows="";
		// Only rows before the footers are read; the expected string has three fields per row, so
		// exactly two documents were loaded.
		for(int i=0;i<l.getAdapter().getCount()-l.getFooterViewsCount();i++)
			rows+=VideoJobsTest.text(l.getAdapter().getView(i, null, l));
		assertEquals("txt;route-notes.txt;1.3 kB;png;map.png;20 kB;", rows);
		// Position 1 is the second row, map.png; the started view intent points at the image under
		// /img/, not at a /doc/ URL.
		l.performItemClick(null, 1, 0);
		Intent view=shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(TestEnv.server().base()+"/img/d2_800x600.png", view.getDataString());

		// picking one for an attachment: the own documents, the tapped one is the result
		intent=new Intent(RuntimeEnvironment.getApplication(), DocumentsActivity.class);
		// The select extra turns a tap into a pick that ends the activity instead of opening the
		// document.
		intent.putExtra("select", true);
		DocumentsActivity s=open(intent);
		// Position 0 is route-notes.txt, which comes back in the result intent's "document" extra.
		TestEnv.find(s.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("route-notes.txt", ((Document)shadowOf(s).getResultIntent().getParcelableExtra("document")).title);
	}

	static ViewGroup doc(Activity a, String title) throws Exception{
		// Builds a doc attachment JSON with size 2048 and a URL under /doc/ named by the title;
		// the title's extension decides whether a tap plays it inline (a.gif, b.gif) or opens it
		// (a.pdf).
		return (ViewGroup)Attachment.parse(new JSONObject("{type:'doc',doc:{title:'"+title+"',size:2048,url:'"+TestEnv.server().base()+"/doc/"+title+"'}}"), 0).getViewForList(a);
	}

	@Test
	public void gifAttachmentsPlayInlineOneAtATime() throws Exception{
		Activity a=Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout post=new LinearLayout(a);
		ViewGroup gif1=doc(a, "a.gif"), gif2=doc(a, "b.gif"), pdf=doc(a, "a.pdf");
		post.addView(gif1);
		post.addView(gif2);
		post.addView(pdf);
		a.setContentView(post);

		// After the tap the gif view holds two children: the GifView at index 1 and the original
		// child at index 0, now hidden.
		gif1.performClick();
		assertTrue(gif1.getChildAt(1) instanceof GifView);
		assertEquals(View.GONE, gif1.getChildAt(0).getVisibility());
		// opening another closes the first
		gif2.performClick();
		// Opening gif2 drops gif1's GifView, leaving one child that is visible again.
		assertEquals(1, gif1.getChildCount());
		assertEquals(View.VISIBLE, gif1.getChildAt(0).getVisibility());
		assertTrue(gif2.getChildAt(1) instanceof GifView);
		// a second tap collapses it
		gif2.performClick();
		assertEquals(1, gif2.getChildCount());
		// Expanding and collapsing a gif starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());

		pdf.performClick();
		assertEquals(TestEnv.server().base()+"/doc/a.pdf", shadowOf(a).getNextStartedActivity().getDataString());
		// A long press on a gif opens its URL instead of playing it inline.
		gif1.performLongClick();
		assertEquals(TestEnv.server().base()+"/doc/a.gif", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
