/*
 * Fetches message histories as user 1 through an asynchronous call and checks order, direction,
 * read state, and how attachments are counted and stored. history waits on the looper and returns
 * a new pair of total and list, so each call gets fresh results.
 */
package com.syvitix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.AudioAttachment;
import com.syvitix.android.GeoAttachment;
import com.syvitix.android.Message;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.TestEnv;
import com.syvitix.android.VideoAttachment;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesGetHistoryTest {

	/**
	 * Returns {total, messages} on success or {"fail code message", null} on failure; the array is
	 * new on each call.
	 */
	static Object[] history(int uid){
		final Object[] got=new Object[2];
		new MessagesGetHistory(uid, 0, 20).setCallback(new MessagesGetHistory.Callback(){
			public void success(int total, Vector<Message> result){
				got[0]=total;
				got[1]=result;
			}
			public void fail(int ecode, String emsg){
				got[0]="fail "+ecode+" "+emsg;
			}
		}).exec(RuntimeEnvironment.getApplication());
		TestEnv.idleUntil(() -> got[0]!=null);
		return got;
	}

	@Test
	public void givesMessagesWithTheirAttachments(){
		TestEnv.signIn(1);
		String base=TestEnv.server().base();
		Object[] r=history(2);
		assertEquals(3, r[0]);
		@SuppressWarnings("unchecked")
		Vector<Message> msgs=(Vector<Message>)r[1];
		// Oldest first (seed.json, Boris and Anna).
		assertEquals(1, msgs.get(0).id);
		assertFalse(msgs.get(0).out);
		assertTrue(msgs.get(1).out);
		Message m=msgs.get(2);
		assertEquals("Photos from last time", m.text);
		assertFalse(m.readState);
		assertEquals(2, m.sender);
		// attachCount is indexed by attachment kind: two at index 0 and one at index 2 go with
		// this message's two photos and one video.
		assertEquals(2, m.attachCount[0]);
		assertEquals(1, m.attachCount[2]);
		assertEquals(base+"/img/p4_130x100.png", m.photoURLs.get(0));
		assertEquals(base+"/img/v2_320x240.png", m.videoThumbs.get(0));
		// attachments keeps the attachments in order: index 1 is the second photo and index 2 the
		// video.
		PhotoAttachment p=(PhotoAttachment)m.attachments[1];
		assertEquals(5, p.pid);
		assertEquals(base+"/img/p5_800x600.png", p.srcBig);
		assertEquals(2, ((VideoAttachment)m.attachments[2]).vid);

		// Clara's message: an audio, then the place, always last.
		m=((Vector<Message>)history(3)[1]).get(0);
		// history(3) gives user 3's dialog; its first message counts one attachment at index 1 and
		// one at index 5, which appear below as an audio at position 0 and the place at position
		// 1.
		assertEquals(1, m.attachCount[1]);
		assertEquals(1, m.attachCount[5]);
		assertEquals("Lanterns", ((AudioAttachment)m.attachments[0]).title);
		GeoAttachment g=(GeoAttachment)m.attachments[1];
		assertEquals(59.95, g.lat, 0);
		assertEquals(30.32, g.lon, 0);
	}
}
