/*
 * Checks that the dialogs call, run asynchronously as user 1, returns the total and the entries in
 * order, with the profile, last message and attachment fields filled. The callback writes into a
 * shared array, and the test idles the main looper until something arrives.
 */
package com.syvitix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.DialogEntry;
import com.syvitix.android.TestEnv;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesGetDialogsTest {

	@Test
	public void returnsDialogsWithTheirProfiles(){
		TestEnv.signIn(1);
		final String base=TestEnv.server().base();
		// got[0] holds the total on success or a "fail code message" string, so a failure shows
		// its reason when the assertEquals on 5 fails.
		final Object[] got=new Object[2];
		new MessagesGetDialogs(0, 20).setCallback(new MessagesGetDialogs.Callback(){
			public void success(int total, Vector<DialogEntry> results){
				got[0]=total;
				got[1]=results;
			}
			public void fail(int ecode, String emsg){
				got[0]="fail "+ecode+" "+emsg;
			}
		}).exec(RuntimeEnvironment.getApplication());
		// exec returns before the callback runs; waiting until got[0] is set keeps the assertions
		// from reading an empty array.
		TestEnv.idleUntil(() -> got[0]!=null);
		assertEquals(5, got[0]);
		@SuppressWarnings("unchecked")
		Vector<DialogEntry> d=(Vector<DialogEntry>)got[1];
		// Newest first: the chat, Daniel, Boris, Clara, Eva (seed.json, user 1).
		int[] uids={2000000001, 4, 2, 3, 5};
		for(int i=0;i<uids.length;i++)
			assertEquals(uids[i], d.get(i).profile.uid);

		DialogEntry chat=d.get(0);
		assertTrue(chat.isConference);
		assertEquals("Weekend trip", chat.profile.fullName);
		// Only the prefix is checked: a conference photo is an "M|" marker followed by member
		// image URLs under /img/u.
		assertTrue(chat.profile.photo.startsWith("M|"+base+"/img/u"));
		assertEquals("We meet here", chat.lastMessage);
		assertEquals(5, chat.attachmentType);
		assertEquals(base+"/img/u4_50x50.png", chat.lastMsgPhoto);

		DialogEntry boris=d.get(2);
		assertEquals("Boris Lind", boris.profile.fullName);
		assertEquals(base+"/img/u2_50x50.png", boris.profile.photo);
		assertTrue(boris.profile.online>0);
		assertFalse(boris.readState);
		assertFalse(boris.isOut);
		assertEquals(0, boris.attachmentType);
		assertEquals(1735030200, boris.time);

		// The second dialog, peer 4, ends with a message sent by user 1.
		assertTrue(d.get(1).isOut);
		assertEquals(4, d.get(1).attachmentType);
		assertEquals(-1, d.get(4).attachmentType);
	}
}
