package com.syvitix.android.api;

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

	int[] vids(Object v){
		Vector<VideoFile> list=(Vector<VideoFile>)v;
		int[] r=new int[list.size()];
		for(int i=0;i<r.length;i++)
			r[i]=list.get(i).vid;
		return r;
	}

	VideoGet.Callback list=new VideoGet.Callback(){
		public void success(int count, Vector<VideoFile> v){
			got=new Object[]{count, v};
		}
		public void fail(int ecode, String emsg){}
	};

	@Test
	public void lists(){
		new VideoGet(1, 0, 50, 0).setCallback(list).execSync();
		assertArrayEquals(new int[]{1, 3}, vids(got[1]));
		assertEquals(TestEnv.server().base()+"/video/1.mp4", ((Vector<VideoFile>)got[1]).get(0).url240);
		new VideoGetAlbums(1).setCallback(new VideoGetAlbums.Callback(){
			public void success(Vector<VideoAlbum> albums){
				got=new Object[]{albums};
			}
			public void fail(int ecode, String emsg){}
		}).execSync();
		VideoAlbum album=((Vector<VideoAlbum>)got[0]).get(0);
		assertEquals("Sea trips", album.title);
		new VideoGet(1, 0, 50, album.id).setCallback(list).execSync();
		assertArrayEquals(new int[]{3}, vids(got[1]));

		new VideoGetUserVideos(1, 0, 50).setCallback(new VideoGetUserVideos.Callback(){
			public void success(int count, Vector<VideoFile> v){
				got=new Object[]{count, v};
			}
			public void fail(int ecode, String emsg){}
		}).execSync();
		VideoFile ext=((Vector<VideoFile>)got[1]).get(0);
		assertTrue(ext.url240==null && ext.urlExternal.endsWith("/video/4.html"));
		new FaveGetVideos(0, 50).setCallback(new FaveGetVideos.Callback(){
			public void success(int count, Vector<VideoFile> v){
				got=new Object[]{count, v};
			}
			public void fail(int ecode, String emsg){}
		}).execSync();
		assertArrayEquals(new int[]{2}, vids(got[1]));
		new VideoSearch("coast", 0, 20).setCallback(new VideoSearch.Callback(){
			public void success(Vector<VideoFile> v){
				got=new Object[]{v};
			}
			public void fail(int ecode, String emsg){}
		}).execSync();
		assertArrayEquals(new int[]{2}, vids(got[0]));
	}

	@Test
	public void addDeleteLikeAndPlay(){
		// as Clara, not to change Anna's lists
		TestEnv.signIn(3);
		new VideoAdd(2, 2).setCallback(new VideoAdd.Callback(){
			public void success(){}
			public void fail(int ecode, String emsg){}
		}).execSync();
		new VideoGet(3, 0, 50, 0).setCallback(list).execSync();
		assertEquals(2, got[0]);
		VideoFile added=((Vector<VideoFile>)got[1]).get(0);
		assertEquals("Bike ride", added.title);
		new WallDelete(3, added.vid, 2).setCallback(new WallDelete.Callback(){
			public void success(){}
			public void fail(int ecode, String emsg){}
		}).execSync();
		new VideoGet(3, 0, 50, 0).setCallback(list).execSync();
		assertArrayEquals(new int[]{4}, vids(got[1]));

		new WallLike(true, 1, 1, false, 2).setCallback(new WallLike.Callback(){
			public void success(int likes, int retweets, int postID){}
			public void fail(int ecode, String emsg){}
		}).execSync();
		VideoFile f=new VideoFile();
		f.oid=1;
		f.vid=1;
		new VideoGetInfo2(f).setCallback(new VideoGetInfo2.Callback(){
			public void success(int numLikes, boolean isLiked, int numComments, String ownerName, String ownerPhoto){
				got=new Object[]{numLikes, isLiked, numComments, ownerName};
			}
			public void fail(int i, String s){}
		}).execSync();
		assertArrayEquals(new Object[]{1, true, 0, "Anna Berg"}, got);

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
