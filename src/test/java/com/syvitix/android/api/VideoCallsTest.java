/*
 * Checks video lists, albums, user and liked videos, search, adding, deleting, liking and fetching
 * a single video, first as user 1 and then as user 3. Each call stores its result in the shared
 * got field, and vids turns a stored list into its ids. The second test signs in as user 3 so that
 * the add and delete leave user 1's lists as the first test expects.
 */
package com.syvitix.android.api;

import static com.syvitix.android.api.Calls.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.TestEnv;
import com.syvitix.android.VideoGetInfo2;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Video lists, a video added, deleted, liked, fetched for the player (seed.json, user 1). */
@RunWith(RobolectricTestRunner.class)
public class VideoCallsTest {
	Object[] got;

	@Before
	public void setUp(){
		TestEnv.signIn(1);
	}

	/**
	 * Takes a raw Object from got, since the array that run returns is untyped.
	 */
	int[] vids(Object v){
		Vector<VideoFile> list=(Vector<VideoFile>)v;
		int[] r=new int[list.size()];
		for(int i=0;i<r.length;i++)
			r[i]=list.get(i).vid;
		return r;
	}

	@Test
	public void lists() throws Exception{
		got=run(new VideoGet(1, 0, 50, 0), VideoGet.Callback.class);
		assertArrayEquals(new int[]{1, 3}, vids(got[1]));
		assertEquals(TestEnv.server().base()+"/video/1.mp4", ((Vector<VideoFile>)got[1]).get(0).url240);
		got=run(new VideoGetAlbums(1), VideoGetAlbums.Callback.class);
		VideoAlbum album=((Vector<VideoAlbum>)got[0]).get(0);
		assertEquals("Sea trips", album.title);
		// Passing the album's id as the last argument narrows the list to that album, here to
		// video 3.
		got=run(new VideoGet(1, 0, 50, album.id), VideoGet.Callback.class);
		assertArrayEquals(new int[]{3}, vids(got[1]));

		got=run(new VideoGetUserVideos(1, 0, 50), VideoGetUserVideos.Callback.class);
		VideoFile ext=((Vector<VideoFile>)got[1]).get(0);
		// A video hosted elsewhere has no url240, only urlExternal.
		assertTrue(ext.url240==null && ext.urlExternal.endsWith("/video/4.html"));
		got=run(new FaveGetVideos(0, 50), FaveGetVideos.Callback.class);
		assertArrayEquals(new int[]{2}, vids(got[1]));
		got=run(new VideoSearch("coast", 0, 20), VideoSearch.Callback.class);
		// VideoSearch puts its list at index 0, whereas VideoGet puts it at index 1.
		assertArrayEquals(new int[]{2}, vids(got[0]));
	}

	@Test
	public void addDeleteLikeAndPlay() throws Exception{
		// as Clara, not to change Anna's lists
		TestEnv.signIn(3);
		// After the add, user 3 has two videos, with the added one first.
		run(new VideoAdd(2, 2), VideoAdd.Callback.class);
		got=run(new VideoGet(3, 0, 50, 0), VideoGet.Callback.class);
		assertEquals(2, got[0]);
		VideoFile added=((Vector<VideoFile>)got[1]).get(0);
		assertEquals("Bike ride", added.title);
		// WallDelete with 2 as its last argument removes the video, leaving only video 4.
		run(new WallDelete(3, added.vid, 2), WallDelete.Callback.class);
		got=run(new VideoGet(3, 0, 50, 0), VideoGet.Callback.class);
		assertArrayEquals(new int[]{4}, vids(got[1]));

		run(new WallLike(true, 1, 1, false, 2), WallLike.Callback.class);
		// Only the owner and video ids are set here, and VideoGetInfo2 returns likes, comments and
		// the owner's name from them.
		VideoFile f=new VideoFile();
		f.oid=1;
		f.vid=1;
		new VideoGetInfo2(f).setCallback(new VideoGetInfo2.Callback(){
			public void success(int numLikes, boolean isLiked, int numComments, String ownerName, String ownerPhoto){
				got=new Object[]{numLikes, isLiked, numComments, ownerName};
			}
			public void fail(int i, String s){}
		}).execSync();
		// Reflects the like added above: one like, and it belongs to the signed-in user.
		assertArrayEquals(new Object[]{1, true, 0, "Anna Berg"}, got);

		// got is overwritten on each pass, so the assertion sees only the fetch of video 99, which
		// fails with error code 100.
		for(int vid:new int[]{2, 99})
			new VideoGetById(2, vid, null).setCallback(new VideoGetById.Callback(){
				public void success(VideoFile video){
					got=new Object[]{video};
				}
				public void fail(int ecode, String emsg){
					got=new Object[]{ecode};
				}
			}).execSync();
		assertEquals(100, got[0]);
	}
}
