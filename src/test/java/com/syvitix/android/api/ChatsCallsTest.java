/*
 * Runs the chat and dialog API calls through Calls.run against the stub server's seed data. The
 * test creates chat 2 and lists it among the dialogs, renames it and adds a member. It then
 * searches dialogs and reads message info and batched history. Its last check is the rule for
 * removing chat members, signing in as different users. The steps share the server's state, so
 * each relies on the changes made before it.
 */
package com.syvitix.android.api;

import static com.syvitix.android.api.Calls.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syvitix.android.DialogEntry;
import com.syvitix.android.Message;
import com.syvitix.android.TestEnv;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chats and dialogs (seed.json: chat 1 "Weekend trip" of users 1-4, admin 1). */
@RunWith(RobolectricTestRunner.class)
public class ChatsCallsTest {

	/**
	 * Profiles with only the uid set, used as member lists for the chat calls.
	 */
	static ArrayList<UserProfile> users(int... uids){
		ArrayList<UserProfile> r=new ArrayList<UserProfile>();
		for(int uid:uids){
			UserProfile p=new UserProfile();
			p.uid=uid;
			r.add(p);
		}
		return r;
	}

	@Test
	public void createsAndChangesChats() throws Exception{
		TestEnv.signIn(1);
		String base=TestEnv.server().base();
		// The new chat of users 3 and 5 gets id 2, the one after seeded chat 1.
		assertArrayEquals(new Object[]{2}, run(new MessagesCreateChat(users(3, 5), null), MessagesCreateChat.Callback.class));
		Vector<DialogEntry> dialogs=(Vector<DialogEntry>)run(new MessagesGetDialogs(0, 20), MessagesGetDialogs.Callback.class)[1];
		// Chats appear in dialogs as 2000000000 plus the chat id. The untitled new chat comes
		// first, named after its other members' first names.
		assertEquals(2000000002, dialogs.get(0).profile.uid);
		assertEquals("Clara, Eva", dialogs.get(0).profile.fullName);

		run(new MessagesEditChat(2, "Book club"), MessagesEditChat.Callback.class);
		run(new MessagesAddChatUser(2, 6), MessagesAddChatUser.Callback.class);
		// After user 6 joins, chat 2 has users 1, 3, 5 and 6: four members.
		assertEquals(4, run(new MessagesGetChatUsers(2), MessagesGetChatUsers.Callback.class)[0]);
		// "bo" matches user Boris Lind and the renamed chat "Book club", in that order.
		ArrayList<UserProfile> found=(ArrayList<UserProfile>)run(new MessagesSearchDialogs("bo"), MessagesSearchDialogs.Callback.class)[0];
		assertEquals(2, found.size());
		assertEquals("Boris Lind", found.get(0).fullName);
		assertEquals(2000000002, found.get(1).uid);
		// A chat found by search is given as a profile whose firstName holds the title and whose
		// lastName is empty.
		assertEquals("Book club", found.get(1).firstName);
		assertEquals("", found.get(1).lastName);

		assertArrayEquals(new Object[]{base+"/img/u2_50x50.png", "Boris Lind", false}, run(new GetMessageInfo(2, 3), GetMessageInfo.Callback.class));
		// For a chat, the photo is "M|" followed by the other members' photo urls joined by "|",
		// and the name is the chat title.
		assertArrayEquals(new Object[]{"M|"+base+"/img/u2_50x50.png|"+base+"/img/u3_50x50.png|"+base+"/img/u4_50x50.png", "Weekend trip", false},
			run(new GetMessageInfo(2000000001, 8), GetMessageInfo.Callback.class));

		// One call fetches the history of user 2 and of chat 1, keyed by peer id.
		HashMap<Integer, ArrayList<Message>> h=(HashMap<Integer, ArrayList<Message>>)run(new GetHistoryBatch(new ArrayList<Integer>(Arrays.asList(2, 2000000001))), GetHistoryBatch.Callback.class)[0];
		assertEquals(3, h.get(2).size());
		assertEquals("Photos from last time", h.get(2).get(2).text);
		assertEquals(2, h.get(2).get(2).attachCount[0]);
		assertEquals(3, h.get(2000000001).size());
		// Messages in a chat keep their sender: here user 4 wrote the third.
		assertEquals(4, h.get(2000000001).get(2).sender);

		// a member removes only whom they invited; the admin anyone
		TestEnv.signIn(3);
		// User 3 did not invite user 2, so removing them fails with code 15.
		assertArrayEquals(new Object[]{"fail", 15, "Access denied: can't remove this user"}, run(new MessagesRemoveChatUser(1, 2), MessagesRemoveChatUser.Callback.class));
		TestEnv.signIn(1);
		run(new MessagesRemoveChatUser(1, 2), MessagesRemoveChatUser.Callback.class);
		// The admin's removal goes through: chat 1 goes from four members to three.
		assertEquals(3, run(new MessagesGetChatUsers(1), MessagesGetChatUsers.Callback.class)[0]);
	}
}
