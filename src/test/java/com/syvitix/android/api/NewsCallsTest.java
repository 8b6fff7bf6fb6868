/*
 * Checks the news feed, the comments feed, news search, bookmarked posts and banning a source, all
 * as user 1 through synchronous calls. Results land in the shared got field, and each helper or
 * run call overwrites it, so each assertion reads whatever the last call stored. Banning source 2
 * changes the server's state for the feed calls that follow.
 */
package com.syvitix.android.api;

import static com.syvitix.android.api.Calls.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.AlbumAttachment;
import com.syvitix.android.DocumentAttachment;
import com.syvitix.android.LinkAttachment;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.NoteAttachment;
import com.syvitix.android.Photo;
import com.syvitix.android.PollAttachment;
import com.syvitix.android.PostAttachment;
import com.syvitix.android.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news feed, the comments feed, search, bookmarked posts, hiding a source (seed.json, user 1). */
@RunWith(RobolectricTestRunner.class)
public class NewsCallsTest {
	Object[] got;

	@Before
	public void setUp(){
		TestEnv.signIn(1);
	}

	/**
	 * Clears got so that a stale result cannot pass; execSync runs the callback before returning.
	 * Afterwards got[0] holds the entries (or null) and got[1] holds newFrom on success or the
	 * error code on failure.
	 */
	NewsEntry[] feed(){
		got=null;
		new NewsfeedGet("0", 0, 20).setCallback(new NewsfeedGet.Callback(){
			public void success(NewsEntry[] news, String newFrom, int newOffset){
				got=new Object[]{news, newFrom};
			}
			public void fail(int ecode, String emsg){
				got=new Object[]{null, ecode};
			}
		}).execSync();
		return (NewsEntry[])got[0];
	}

	@Test
	public void feedWithEveryKindThenBanned() throws Exception{
		NewsEntry[] e=feed();
		// "5" is the newFrom value the server returns for the next page.
		assertEquals("5", got[1]);
		// newest first: Clara's post, Boris's new photos and tag, Boris's post, the club's poll
		assertArrayEquals(new int[]{0, 6, 7, 0, 0}, new int[]{e[0].type, e[1].type, e[2].type, e[3].type, e[4].type});
		assertEquals("Clara Moss", e[0].userName);
		assertEquals("Packing tips for Anna", e[0].displayablePreviewText.toString());
		assertTrue(e[0].flag(8));
		assertTrue(e[0].attachments.get(0) instanceof AlbumAttachment);
		assertTrue(e[0].attachments.get(1) instanceof NoteAttachment);
		assertEquals("Sunset at the harbour", ((PostAttachment)e[0].attachments.get(2)).post.text);
		assertEquals(6, e[1].postID);
		// The entry carries 5 attachments, but GetFullPhotoList below returns all 6 of its photos.
		assertEquals(5, e[1].attachments.size());
		assertEquals("added 6 photos", e[1].text);
		assertTrue(e[1].flag(16));
		assertTrue(e[3].attachments.get(0) instanceof DocumentAttachment);
		assertTrue(e[3].attachments.get(1) instanceof LinkAttachment);
		assertEquals("Harbour Photo Club", e[4].userName);
		assertTrue(e[4].attachments.get(0) instanceof PollAttachment);

		// the photo viewer gets all 6 photos of the entry
		got=run(new GetFullPhotoList(e[1]), GetFullPhotoList.Callback.class);
		assertEquals(6, ((Photo[])got[0]).length);

		run(new NewsfeedAddBan(2), NewsfeedAddBan.Callback.class);
		// After source 2 is banned, no entry has userID 2 and the five entries drop to two.
		for(NewsEntry n:feed())
			assertTrue(n.userID!=2);
		assertEquals(2, feed().length);
	}

	@Test
	public void commentsSearchFaveAndNoSession() throws Exception{
		got=run(new NewsfeedGetComments("0", 20), NewsfeedGetComments.Callback.class);
		NewsEntry[] c=(NewsEntry[])got[0];
		// latest comment first: on Boris's video (by Anna), on Anna's photo, on Anna's post
		assertArrayEquals(new int[]{2, 1, 0}, new int[]{c[0].type, c[1].type, c[2].type});
		assertEquals("Fun ride", c[0].lastComment);
		assertEquals("Anna Berg", c[0].lastCommentUserName);
		assertEquals(2, c[2].numComments);

		// This callback stores newOffset rather than newFrom, so got[1] is 1 after one result.
		new NewsfeedSearch("walk", "0", 0, 20).setCallback(new NewsfeedSearch.Callback(){
			public void success(NewsEntry[] news, String newFrom, int newOffset){
				got=new Object[]{news, newOffset};
			}
			public void fail(int ecode, String emsg){}
		}).execSync();
		assertEquals(1, ((NewsEntry[])got[0]).length);
		assertEquals(1, got[1]);

		// The run result for FaveGetPosts holds 3 at index 1.
		got=run(new FaveGetPosts(0, 20), FaveGetPosts.Callback.class);
		assertEquals(3, got[1]);

		// A fresh sign-in followed by an unusable token sends feed() down the fail path, which
		// puts error code 5 in got[1].
		TestEnv.signIn(1);
		com.syvitix.android.Global.accessToken="expired";
		feed();
		assertEquals(5, got[1]);
	}
}
