package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/** Images of lists and screens: ImageCache and ListImageLoader against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {

	@Test
	public void imageCacheDownloadsOnceThenServesFromMemoryAndDisk() throws Exception{
		ImageCache.cacheDir=ImageCache.getCacheDir();
		ImageCache.clear();
		ApiServer server=ApiServer.start(0);
		String url=server.base()+"/img/avatar1.png";
		Bitmap b;
		try{
			assertFalse(ImageCache.isInCache(url));
			b=ImageCache.get(url);
			assertNotNull(b);
			assertTrue(ImageCache.isInTopCache(url));
			assertSame(b, ImageCache.get(url));
			// the decoded bitmap is dropped, the file stays
			ImageCache.remove(url);
			assertFalse(ImageCache.isInTopCache(url));
			assertTrue(ImageCache.isInCache(url));
		}finally{
			server.stop();
		}
		// no server now: the cached image still comes, an uncached one doesn't
		Bitmap b2=ImageCache.get(url);
		assertNotNull(b2);
		assertEquals(b.getWidth(), b2.getWidth());
		assertNull(ImageCache.get(server.base()+"/img/other.png"));
		ImageCache.clear();
		assertFalse(ImageCache.isInCache(url));
	}

	@Test
	public void listImageLoaderLoadsOnlyTheRowsAskedFor() throws Exception{
		final String base=TestEnv.server().base();
		// row 2 has no picture (null), row 3 has two
		final String[][] urls={{base+"/img/r0.png"}, {base+"/img/r1.png"}, {null}, {base+"/img/r3a.png", base+"/img/r3b.png"}, {base+"/img/r4.png"}};
		final Map<String, Bitmap> got=Collections.synchronizedMap(new HashMap<String, Bitmap>());
		ListImageLoader loader=new ListImageLoader();
		loader.setAdapter(new ListImageLoaderAdapter(){
			public int getItemCount(){
				return urls.length;
			}
			public int getImageCountForItem(int item){
				return urls[item].length;
			}
			public String getImageURL(int item, int image){
				return urls[item][image];
			}
			public void imageLoaded(int item, int image, Bitmap bitmap){
				got.put(item+"/"+image, bitmap);
			}
		});
		// rows 0..3: a start before the first row (as NewsView asks) is clamped
		loader.load(-1, 5);
		TestEnv.idleUntil(() -> got.size()==4);
		assertEquals(4, got.size());
		assertTrue(got.keySet().containsAll(java.util.Arrays.asList("0/0", "1/0", "3/0", "3/1")));
		assertTrue(loader.isAlreadyLoaded(urls[3][1]));
		assertSame(got.get("3/1"), loader.getImage(urls[3][1]));
		assertFalse(loader.isAlreadyLoaded(urls[4][0]));
		assertFalse(loader.isAlreadyLoaded(null));
		// after clear nothing is held and nothing loads until activate
		loader.clear();
		assertFalse(loader.isAlreadyLoaded(urls[0][0]));
		got.clear();
		loader.load(4, 1);
		Thread.sleep(300);
		assertTrue(got.isEmpty());
		loader.activate();
		loader.load(4, 1);
		TestEnv.idleUntil(() -> got.size()==1);
		assertNotNull(got.get("4/0"));
	}
}
