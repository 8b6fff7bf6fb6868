/*
 * Runs the lyrics and documents API calls through Calls.run as user 1 and checks the callback
 * arguments against the stub server's seed data. It also checks the failure arguments for a lyrics
 * id that does not exist.
 */
package com.syvitix.android.api;

import static com.syvitix.android.api.Calls.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syvitix.android.Global;
import com.syvitix.android.TestEnv;
import com.syvitix.android.VKApplication;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lyrics and documents (seed.json). */
@RunWith(RobolectricTestRunner.class)
public class AudioDocsCallsTest {

	@Test
	public void lyricsAndDocuments() throws Exception{
		TestEnv.signIn(1);
		String base=TestEnv.server().base();
		assertArrayEquals(new Object[]{"Waves come in\nWaves go out"}, run(new AudioGetLyrics(1), AudioGetLyrics.Callback.class));
		// An unknown lyrics id fails with code 100 and a message naming lyrics_id, given as
		// {"fail", code, message}.
		assertArrayEquals(new Object[]{"fail", 100, "One of the parameters specified was missing or invalid: lyrics_id"}, run(new AudioGetLyrics(9), AudioGetLyrics.Callback.class));

		Object[] r=run(new DocsGet(1, 1, 100), DocsGet.Callback.class);
		// The first argument is the total count, 2; the second is the Vector of documents.
		assertEquals(2, r[0]);
		Document d=((Vector<Document>)r[1]).get(0);
		assertEquals("map.png", d.title);
		assertEquals("png", d.ext);
		assertEquals(base+"/img/d2_800x600.png", d.url);
		// size_str must match what Global.langFileSize makes of 20480 bytes with the app's
		// resources, so the test follows the app's own wording.
		assertEquals(Global.langFileSize(20480, VKApplication.context.getResources()), d.size_str);
		// Other arguments give a list of just one document.
		assertEquals(1, ((Vector<?>)run(new DocsGet(3, 0, 100), DocsGet.Callback.class)[1]).size());
	}
}
