/*
 * Checks the photo list calls as user 1: all photos from an offset, profile photos, photos with a
 * user, liked photos with and without a token, and albums. Results go into the shared got field.
 * Calls through run store the callback's arguments, and the hand-built FaveGetPhotos callbacks
 * store their own arrays.
 */
package com.syvitix.android.api;

import static com.syvitix.android.api.Calls.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.Global;
import com.syvitix.android.Photo;
import com.syvitix.android.TestEnv;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** All photos, an album, photos with a user, liked photos, albums (seed.json, user 1). */
@RunWith(RobolectricTestRunner.class)
public class PhotosCallsTest {
	Object[] got;

	@Before
	public void setUp(){
		TestEnv.signIn(1);
	}

	int[] ids(Vector<Photo> photos){
		int[] r=new int[photos.size()];
		for(int i=0;i<r.length;i++)
			r[i]=photos.get(i).id;
		return r;
	}

	@Test
	public void listsOfPhotos() throws Exception{
		// Offset 1 skips the newest photo. The total still counts all 5, and the four that remain
		// come back as 2, 1, 11, 10.
		got=run(new PhotosGetAll(1, 1, 100), PhotosGetAll.Callback.class);
		assertEquals(5, got[0]);
		Vector<Photo> all=(Vector<Photo>)got[1];
		// newest first, from offset 1
		assertArrayEquals(new int[]{2, 1, 11, 10}, ids(all));
		Photo p=all.get(1);
		// Coordinates are compared with a tolerance of 0.001 rather than exactly.
		assertEquals(59.93, p.lat, 0.001);
		assertEquals(2, p.nLikes);
		assertEquals(1, p.nComments);
		assertEquals(TestEnv.server().base()+"/img/p1_800x600.png", p.fullURL);

		// the profile photos, oldest first
		got=run(new PhotosGet(1, -6), PhotosGet.Callback.class);
		assertArrayEquals(new int[]{10, 11}, ids((Vector<Photo>)got[0]));

		got=run(new PhotosGetUserPhotos(2, 0, 100), PhotosGetUserPhotos.Callback.class);
		assertArrayEquals(new int[]{1}, ids((Vector<Photo>)got[1]));

		new FaveGetPhotos(0, 100).setCallback(new FaveGetPhotos.Callback(){
			public void success(int total, Vector<Photo> photos){
				got=new Object[]{total, photos};
			}
			public void fail(int ecode, String emsg){
				got=new Object[]{ecode};
			}
		}).execSync();
		assertArrayEquals(new int[]{6, 4}, ids((Vector<Photo>)got[1]));
		assertTrue(((Vector<Photo>)got[1]).get(0).isLiked);
		// Without a token the call fails with error code 5, which the fail callback puts in
		// got[0].
		Global.accessToken=null;
		new FaveGetPhotos(0, 100).setCallback(new FaveGetPhotos.Callback(){
			public void success(int total, Vector<Photo> photos){}
			public void fail(int ecode, String emsg){
				got=new Object[]{ecode};
			}
		}).execSync();
		assertEquals(5, got[0]);
	}

	@Test
	public void albums() throws Exception{
		// Each pass overwrites got, so only the result for uid 3, the last in the loop, is checked
		// below.
		for(int uid:new int[]{1, 3}){
			got=run(new PhotosGetAlbums(uid), PhotosGetAlbums.Callback.class);
		}
		// user 3 has none
		assertEquals(0, ((Vector<PhotoAlbum>)got[0]).size());
		// User 1's albums are fetched again because the loop's first result was overwritten.
		got=run(new PhotosGetAlbums(1), PhotosGetAlbums.Callback.class);
		Vector<PhotoAlbum> a=(Vector<PhotoAlbum>)got[0];
		assertEquals("Harbour", a.get(0).title);
		assertEquals(2, a.get(1).id);
	}
}
