package com.syvitix.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvitix.android.DialogEntry;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachesTest {
	Context ctx=RuntimeEnvironment.getApplication();

	static UserProfile user(int uid, String first, String last, String photo){
		UserProfile p=new UserProfile();
		p.uid=uid;
		p.firstName=first;
		p.lastName=last;
		p.fullName=first+" "+last;
		p.photo=photo;
		return p;
	}

	static DialogEntry dialog(UserProfile p, String msg, int time, boolean read){
		DialogEntry e=new DialogEntry();
		e.profile=p;
		e.setLastMessage(msg);
		e.time=time;
		e.readState=read;
		e.attachmentType=2;
		e.lastMsgPhoto="me.png";
		return e;
	}

	@Test
	public void dialogsCacheKeepsDialogsNewestFirst(){
		UserProfile chat=user(2000000007, "", "", "M|a.png");
		chat.fullName="Trip";
		Vector<DialogEntry> list=new Vector<DialogEntry>(Arrays.asList(
			dialog(user(5, "Ann", "Lee", "a.png"), "old", 100, true),
			dialog(chat, "new", 200, false)));
		DialogsCache.replace(list, ctx);
		assertTrue(DialogsCache.hasEntries(ctx));
		DialogEntry[] got=DialogsCache.get(ctx);
		assertEquals(2, got.length);
		assertEquals(2000000007, got[0].profile.uid);
		assertEquals("Trip", got[0].profile.fullName);
		assertEquals("M|a.png", got[0].profile.photo);
		assertTrue(got[0].isConference);
		assertEquals(false, got[0].readState);
		assertEquals("new", got[0].lastMessage);
		assertEquals(2, got[0].attachmentType);
		assertEquals("me.png", got[0].lastMsgPhoto);
		assertEquals(100, got[1].time);

		assertTrue(DialogsCache.update(ctx, 5, "hello", false));
		assertEquals("hello", DialogsCache.get(ctx)[0].lastMessage);
		assertTrue(!DialogsCache.update(ctx, 6, null, true));
	}

	@Test
	public void friendsCacheKeepsFriendsAndBirthdays(){
		UserProfile a=user(1, "Ann", "Lee", "a.png");
		a.university="MIT";
		java.util.Calendar c=java.util.Calendar.getInstance();
		a.bdate=c.get(java.util.Calendar.DAY_OF_MONTH)+"."+(c.get(java.util.Calendar.MONTH)+1)+".1990";
		FriendsCache.replace(new UserProfile[]{a, user(2, "Bob", "Ray", "b.png")}, ctx);
		UserProfile[] got=FriendsCache.get(ctx);
		assertEquals(2, got.length);
		assertEquals(a, got[0]);
		assertEquals("Bob Ray", FriendsCache.getOneUser(ctx, 2).fullName);
		ArrayList<UserProfile> bd=FriendsCache.getBirthdays(ctx, 1);
		assertEquals(1, bd.size());
		assertEquals("MIT", bd.get(0).university);
		assertEquals(a.bdate, bd.get(0).bdate);

		// update replaces a friend by uid and adds new ones; remove drops one.
		FriendsCache.update(new ArrayList<UserProfile>(Arrays.asList(user(2, "Bob", "Ray", "b2.png"), user(3, "Cy", "Ko", "c.png"))), new ArrayList<Integer>(), ctx);
		assertEquals("b2.png", FriendsCache.getOneUser(ctx, 2).photo);
		FriendsCache.remove(1, ctx);
		assertNull(FriendsCache.getOneUser(ctx, 1));
		assertEquals(2, FriendsCache.get(ctx, 10).size());
	}
}
