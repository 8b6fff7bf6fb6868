/*
 * Checks profile and group info, walls, deleting and liking a post, wall errors and a photo's
 * comment thread, as user 1. The helpers wall, info and comments run their call synchronously and
 * leave the callback's values in the shared got field, which later assertions read directly. Each
 * test depends on server state changed by its own earlier steps, such as the deleted post or the
 * added comment.
 */
package com.syvitix.android.api;

import static com.syvitix.android.api.Calls.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.AudioAttachment;
import com.syvitix.android.AudioFile;
import com.syvitix.android.GeoAttachment;
import com.syvitix.android.NewsComment;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.Photo;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.PollAttachment;
import com.syvitix.android.TestEnv;
import com.syvitix.android.VideoAttachment;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profiles and walls, a post deleted and liked, a photo's comments (seed.json, user 1). */
@RunWith(RobolectricTestRunner.class)
public class WallCallsTest {
	Object[] got;

	@Before
	public void setUp(){
		TestEnv.signIn(1);
	}

	/**
	 * got[1] holds the status object on success but the error code on failure, so callers read it
	 * according to the case they expect.
	 */
	NewsEntry[] wall(int id, boolean ownerOnly, boolean withStatus){
		got=null;
		new WallGet(id, 0, 20, ownerOnly, withStatus).setCallback(new WallGet.Callback(){
			public void success(NewsEntry[] news, int newc, Object status){
				got=new Object[]{news, status};
			}
			public void fail(int ecode, String emsg){
				got=new Object[]{null, ecode};
			}
		}).execSync();
		return (NewsEntry[])got[0];
	}

	/**
	 * Stores name, subtext1, canWrite, isAdmin, photos, counters and info at indexes 0 to 6. On
	 * failure nothing is stored, so got keeps its previous value.
	 */
	Object[] info(int id){
		new GetWallInfo(id).setCallback(new GetWallInfo.Callback(){
			public void success(String[] name, String photo, String subtext1, String subtext2, boolean online, boolean canWrite, boolean isAdmin, Photo[] photos, int[] counters, HashMap<String, String> info){
				got=new Object[]{name, subtext1, canWrite, isAdmin, photos, counters, info};
			}
			public void fail(int ecode, String emsg){}
		}).execSync();
		return got;
	}

	@Test
	public void profilesAndGroup(){
		Object[] me=info(1);
		assertArrayEquals(new String[]{"Anna Berg", "Anna", "Anna"}, (String[])me[0]);
		assertEquals("Harbourtown University", me[1]);
		assertTrue((Boolean)me[3]);
		assertEquals(5, ((Photo[])me[4]).length);
		// photos, albums, audio, videos, friends, groups, docs, followers
		int[] c=(int[])me[5];
		assertArrayEquals(new int[]{5, 2, 2, 2, 5, 3, 2, 1}, new int[]{c[0], c[2], c[3], c[4], c[6], c[8], c[12], c[14]});
		HashMap<String, String> i=(HashMap<String, String>)me[6];
		assertEquals("Packing for the weekend", i.get("activity"));
		assertTrue(i.containsKey("_f") && i.containsKey("bdate") && !i.containsKey("_is_friend"));

		// info(2) leaves its values in got, so the got[2] and got[5] just after are user 2's
		// canWrite and counters.
		HashMap<String, String> boris=(HashMap<String, String>)info(2)[6];
		assertTrue((Boolean)got[2]);
		assertTrue(boris.containsKey("_is_friend") && boris.containsKey("_can_write_msg"));
		assertEquals("Long Road", boris.get("_audio_title"));
		assertEquals(1, ((int[])got[5])[7]);

		HashMap<String, String> karin=(HashMap<String, String>)info(10)[6];
		assertEquals("Married to Hugo Nash", karin.get("relation"));
		assertEquals("8", karin.get("_relation_id"));
		// got[2] is false, so user 10's profile cannot be written to.
		assertFalse((Boolean)got[2]);

		HashMap<String, String> club=(HashMap<String, String>)info(-1)[6];
		// A group, given by a negative id, has a one-element name array, and got[3] shows that
		// user 1 is its admin.
		assertEquals(1, ((String[])got[0]).length);
		assertEquals(4, ((int[])got[5])[11]);
		assertEquals("group", club.get("type"));
		assertTrue(club.containsKey("is_member"));
		assertTrue((Boolean)got[3]);
	}

	@Test
	public void wallDeleteLikeAndErrors() throws Exception{
		// With ownerOnly false and withStatus true, user 1's wall has three posts and got[1] holds
		// the status text.
		NewsEntry[] w=wall(1, false, true);
		assertEquals("Packing for the weekend", got[1]);
		assertEquals(3, w.length);
		// the repost of the club's poll
		assertTrue(w[0].flag(32));
		assertEquals("Harbour Photo Club", w[0].retweetUserName);
		assertEquals("Vote here!", w[0].retweetText);
		assertTrue(w[0].attachments.get(0) instanceof PollAttachment);
		assertTrue(w[1].attachments.get(0) instanceof AudioAttachment && w[1].attachments.get(1) instanceof VideoAttachment);
		assertTrue(w[2].attachments.get(0) instanceof PhotoAttachment && w[2].attachments.get(1) instanceof GeoAttachment);
		assertEquals(2, w[2].numComments);
		// ownerOnly true leaves out one of the three posts.
		assertEquals(2, wall(1, true, false).length);
		wall(2, false, true);
		// For user 2 the status object is an AudioFile, not a string.
		assertEquals("Long Road", ((AudioFile)got[1]).title);

		// Deleting post 2 from wall 1 drops the wall from three posts to two.
		run(new WallDelete(1, 2, 0), WallDelete.Callback.class);
		assertEquals(2, wall(1, false, false).length);

		// WallLike's first result is 1, and the liked post then shows flag 8 on user 2's wall.
		got=run(new WallLike(true, 2, 3, false, 0), WallLike.Callback.class);
		assertEquals(1, got[0]);
		assertTrue(wall(2, false, false)[0].flag(8));

		// Both walls fail, and the error codes 18 and 15 are read from got[1] on the fail path.
		wall(9, false, false);
		assertEquals(18, got[1]);
		wall(-3, false, false);
		assertEquals(15, got[1]);
	}

	Vector<NewsComment> comments(){
		// Reads the comment thread used by photoCommentAddedDeletedRestored; got[0] holds the list
		// and got[1] the total.
		new WallGetComments(1, 1, 0, 5, 1).setCallback(new WallGetComments.Callback(){
			public void success(int total, Vector<NewsComment> comments){
				got=new Object[]{comments, total};
			}
			public void fail(int ecode, String emsg){}
		}).execSync();
		return (Vector<NewsComment>)got[0];
	}

	@Test
	public void photoCommentAddedDeletedRestored() throws Exception{
		assertEquals("Clara Moss", comments().get(0).userName);
		got=run(new WallAddComment(1, 1, "Thanks [id3|Clara], more on example.org", 0, 1), WallAddComment.Callback.class);
		// The new comment's id is read before comments() overwrites got.
		final int cid=(Integer)got[0];
		NewsComment c=comments().get(1);
		assertEquals(2, got[1]);
		assertEquals(cid, c.cid);
		// The [id3|Clara] markup shows up as plain "Clara" in the text, while links holds the
		// profile link for user 3 first and the domain link second.
		assertEquals("Thanks Clara, more on example.org", c.text);
		assertEquals("vkontakte://profile/3", c.links.get(0));
		assertEquals("vklink://view/?example.org", c.links.get(1));

		// Delete and restore take the same ids as the add, and the list size goes from 2 to 1 and
		// back to 2.
		run(new WallDeleteComment(1, 1, cid, 1), WallDeleteComment.Callback.class);
		assertEquals(1, comments().size());
		run(new WallRestoreComment(1, 1, cid, 1), WallRestoreComment.Callback.class);
		assertEquals(2, comments().size());
	}
}
