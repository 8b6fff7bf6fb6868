/*
 * Writes app objects into each local cache and reads them back, checking which fields survive, the
 * order, and how update, add and remove change the stored entries. The audio test also starts the
 * local API server and a streaming proxy, fetches tracks through the proxy, and checks that kept
 * tracks still play after the server stops. Entries come from small factory helpers that fill only
 * the fields each check needs.
 */
package com.syvitix.android.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.syvitix.android.AudioFile;
import com.syvitix.android.DialogEntry;
import com.syvitix.android.Message;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.UserProfile;
import com.syvitix.android.api.Group;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CachesTest {
	Context ctx=RuntimeEnvironment.getApplication();

	/**
	 * Builds fullName by joining first and last, which a test may then overwrite.
	 */
	static UserProfile user(int uid, String first, String last, String photo){
		UserProfile p=new UserProfile();
		p.uid=uid;
		p.firstName=first;
		p.lastName=last;
		p.fullName=first+" "+last;
		p.photo=photo;
		return p;
	}

	/**
	 * attachmentType and lastMsgPhoto are fixed so the test can check that both round-trip through
	 * the cache.
	 */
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
		// isConference is never set on this entry, yet it reads back true below.
		UserProfile chat=user(2000000007, "", "", "M|a.png");
		chat.fullName="Trip";
		Vector<DialogEntry> list=new Vector<DialogEntry>(Arrays.asList(
			dialog(user(5, "Ann", "Lee", "a.png"), "old", 100, true),
			dialog(chat, "new", 200, false)));
		// replace gets time 100 before time 200, yet get returns the time-200 entry first, so
		// entries come back newest first.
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

		// update returns true for the cached peer 5 and its new text appears at index 0; for uid
		// 6, which has no dialog, it returns false.
		assertTrue(DialogsCache.update(ctx, 5, "hello", false));
		assertEquals("hello", DialogsCache.get(ctx)[0].lastMessage);
		assertTrue(!DialogsCache.update(ctx, 6, null, true));
	}

	@Test
	public void friendsCacheKeepsFriendsAndBirthdays(){
		UserProfile a=user(1, "Ann", "Lee", "a.png");
		a.university="MIT";
		java.util.Calendar c=java.util.Calendar.getInstance();
		// The birthday uses today's day and month without zero padding, e.g. "5.3.1990" on 5
		// March, so getBirthdays(ctx, 1) finds it.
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
		// The update gives peer 2 a new photo and adds peer 3; removing peer 1 then leaves 2 and
		// 3, so get(ctx, 10) has two entries.
		assertEquals("b2.png", FriendsCache.getOneUser(ctx, 2).photo);
		FriendsCache.remove(1, ctx);
		assertNull(FriendsCache.getOneUser(ctx, 1));
		assertEquals(2, FriendsCache.get(ctx, 10).size());
	}

	static NewsEntry post(int oid, int pid, int type){
		NewsEntry e=new NewsEntry();
		e.ownerID=e.userID=oid;
		e.postID=pid;
		e.type=type;
		e.text="post "+pid;
		return e;
	}

	static int[] ids(NewsEntry[] es){
		int[] r=new int[es.length];
		for(int i=0;i<es.length;i++)
			r[i]=es[i].postID;
		return r;
	}

	@Test
	public void newsCachesKeepEntriesInOrder() throws Exception{
		// the first page in feed order; add() puts a new post first
		NewsEntry a=post(1, 10, 0);
		a.numLikes=1;
		// Entry 11 has type 6; getPostsOnly leaves it out and keeps 12 and 10.
		NewsfeedCache.replace(new NewsEntry[]{a, post(-2, 11, 6)}, ctx);
		int t=NewsfeedCache.getUpdateTime(ctx);
		// add puts post 12 ahead of the replaced page, giving 12, 10, 11.
		NewsfeedCache.add(post(1, 12, 0), ctx);
		assertArrayEquals(new int[]{12, 10, 11}, ids(NewsfeedCache.get(ctx)));
		assertArrayEquals(new int[]{12, 10}, ids(NewsfeedCache.getPostsOnly(ctx)));
		assertEquals("post 10", NewsfeedCache.get(ctx)[1].text);

		// update with owner 0 matches any owner; remove takes the owner too
		NewsfeedCache.update(ctx, 0, 10, 5, 2, true, false);
		// Owner 0 matched post 10 of owner 1, setting 5 likes, 2 comments and flag 8. remove(-2,
		// 11) drops entry 11, while remove(5, 12) keeps 12 because its owner is 1.
		NewsfeedCache.remove(-2, 11, ctx);
		NewsfeedCache.remove(5, 12, ctx);
		NewsEntry[] got=NewsfeedCache.get(ctx);
		assertArrayEquals(new int[]{12, 10}, ids(got));
		assertEquals(5, got[1].numLikes);
		assertEquals(2, got[1].numComments);
		assertTrue(got[1].flag(8));

		// the comments tab and the own wall have tables of their own, and their own times
		assertTrue(!NewsfeedCommentsCache.hasEntries(ctx));
		// Sleeping over a second lets UserWallCache's update time exceed t, which the assertion
		// below needs, while NewsfeedCache still reports t because nothing replaced it since.
		Thread.sleep(1100);
		NewsfeedCommentsCache.replace(new NewsEntry[]{post(3, 20, 0)}, ctx);
		UserWallCache.replace(new NewsEntry[]{post(1, 30, 0), post(1, 31, 0)}, ctx);
		// Removing 30 and updating 31 leave a single entry with 7 likes, and owner 0 again matches
		// post 31.
		UserWallCache.remove(30, ctx);
		UserWallCache.update(ctx, 0, 31, 7, 0, false);
		assertEquals(t, NewsfeedCache.getUpdateTime(ctx));
		assertTrue(UserWallCache.getUpdateTime(ctx)>t);
		assertArrayEquals(new int[]{20}, ids(NewsfeedCommentsCache.get(ctx)));
		assertEquals(7, UserWallCache.get(ctx)[0].numLikes);
		assertEquals(1, UserWallCache.get(ctx).length);
	}

	static Group group(int id, String name){
		Group g=new Group();
		g.id=id;
		g.name=name;
		g.type=1;
		g.startTime=1700000000;
		g.isAdmin=true;
		return g;
	}

	@Test
	public void groupsCacheKeepsGroupsInOrder(){
		GroupsCache.replace(new Vector<Group>(Arrays.asList(group(5, "E"), group(3, "C"))), ctx);
		// add appends, so after 3 is removed the order is 5, 4.
		GroupsCache.add(group(4, "D"), ctx);
		GroupsCache.remove(3, ctx);
		Vector<Group> got=GroupsCache.get(ctx);
		assertEquals(2, got.size());
		assertEquals("E", got.get(0).name);
		assertEquals(4, got.get(1).id);
		assertEquals(1700000000, got.get(1).startTime);
		assertTrue(got.get(1).isAdmin && !got.get(1).isClosed && got.get(1).type==1);
	}

	/**
	 * Each message's id and time are both the given number, and its text names that number.
	 */
	static ArrayList<Message> msgs(int... times){
		ArrayList<Message> r=new ArrayList<Message>();
		for(int t:times){
			Message m=new Message();
			m.id=t;
			m.time=t;
			m.setText("at "+t);
			r.add(m);
		}
		return r;
	}

	@Test
	public void chatCacheKnowsEachPeersNewestMessage(){
		// A peer with no cached messages gives 0.
		assertEquals(0, ChatCache.getLastDate(ctx, 5));
		ChatCache.add(ctx, 5, msgs(100, 200), true);
		ChatCache.add(ctx, 2000000001, msgs(300), true);
		// After 100 and 200 are stored, the newest is 200.
		assertEquals(200, ChatCache.getLastDate(ctx, 5));
		// a fresh page replaces the peer's history; without replace it adds to it
		ChatCache.add(ctx, 5, msgs(150), true);
		ChatCache.add(ctx, 5, msgs(120), false);
		// Since 150 replaced 100 and 200, appending 120 still leaves 150 as the newest, and the
		// chat peer keeps 300.
		assertEquals(150, ChatCache.getLastDate(ctx, 5));
		assertEquals(300, ChatCache.getLastDate(ctx, 2000000001));
	}

	/** GET through the proxy, as the player does: "/" + Base64 of "url___oid___aid". */
	static String fetch(String url, int oid, int aid, String range) throws Exception{
		// The proxy path is the Base64 of the url, owner id and audio id joined by "___", encoded
		// with the flags the player uses.
		String b64=Base64.encodeToString((url+"___"+oid+"___"+aid).getBytes("UTF-8"), 11);
		HttpURLConnection c=(HttpURLConnection)new URL("http://127.0.0.1:48329/"+b64).openConnection();
		if(range!=null)
			c.setRequestProperty("Range", range);
		InputStream in=c.getInputStream();
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		byte[] buf=new byte[1024];
		// Reads until read returns -1 or 0, then puts the HTTP status before the body, e.g. "200
		// stub file /audio/1.mp3\n".
		for(int n;(n=in.read(buf))>0;)
			b.write(buf, 0, n);
		in.close();
		return c.getResponseCode()+" "+b.toString("UTF-8");
	}

	static void waitCached(int oid, int aid) throws Exception{
		// Polls up to 500 times, 10 ms apart (about 5 seconds), until the track is kept; on
		// timeout it returns quietly and leaves the later assertions to fail.
		for(int i=0;i<500 && !AudioCache.isCached(oid, aid);i++)
			Thread.sleep(10);
	}

	/**
	 * A proxy of this JVM on the fixed port (it outlives its test: this test's or
	 * AudioPlayerService's), serving the current test's app; while another build on this machine
	 * holds the port, a new one is tried each second.
	 */
	public static void ownProxy(Context ctx) throws Exception{
		// Gives up after 600000 ms, 10 minutes, checking once a second.
		for(long end=System.currentTimeMillis()+600000;;Thread.sleep(1000)){
			// A Proxy thread already running in this JVM is reused: its context field is pointed
			// at this test's app so that it serves this test's data.
			for(Thread t:Thread.getAllStackTraces().keySet())
				if(t instanceof AudioCache.Proxy){
					ReflectionHelpers.setField(t, "context", ctx);
					return;
				}
			if(System.currentTimeMillis()>end)
				throw new AssertionError("port 48329 taken");
			// The new proxy is found on the next pass, a second later, provided it got the port
			// and is still running.
			new AudioCache.Proxy(ctx).start();
		}
	}

	@Test
	public void audioProxyKeepsWhatItStreams() throws Exception{
		ApiServer server=ApiServer.start(0);
		ownProxy(ctx);
		AudioCache.fillIDs(ctx);
		try{
			String first=null;
			// Retries up to 100 times, 20 ms apart, while the proxy is not yet accepting
			// connections.
			for(int i=0;first==null && i<100;i++){
				try{
					first=fetch(server.base()+"/audio/1.mp3", 1, 1, null);
				}catch(java.net.ConnectException x){
					Thread.sleep(20);
				}
			}
			assertEquals("200 stub file /audio/1.mp3\n", first);
			assertEquals("200 stub file /audio/2.mp3\n", fetch(server.base()+"/audio/2.mp3", 1, 2, null));
			// Both tracks must be kept before the server stops, otherwise the fetches after
			// finally would fail.
			waitCached(1, 1);
			waitCached(1, 2);
			// a seek in a track not kept yet: the server sends it whole, the player gets its part
			assertEquals("206 file /audio/3.mp3\n", fetch(server.base()+"/audio/3.mp3", 1, 3, "bytes=5-"));
		}finally{
			// Stops the server even when an assertion fails, so it does not outlive the test.
			server.stop();
		}
		// the server is gone: the kept file answers, a Range (a seek) with its part
		assertEquals("200 stub file /audio/1.mp3\n", fetch(server.base()+"/audio/1.mp3", 1, 1, null));
		// The kept file answers a Range request with status 206.
		assertEquals("206 file /audio/2.mp3\n", fetch(server.base()+"/audio/2.mp3", 1, 2, "bytes=5-"));

		// The kept list has two tracks, with track 2 first.
		AudioFile[] saved=AudioCache.getCachedList(ctx);
		assertEquals(2, saved.length);
		assertEquals(2, saved[0].aid);
		// cachedIDs keys tracks as "oid_aid".
		assertTrue(AudioCache.cachedIDs.contains("1_1"));
		assertTrue(!AudioCache.isCachedByUser(1, 1));
		Intent last=null;
		// Only the last broadcast is checked; it carries reload_cached_list set to true.
		for(Intent in:shadowOf((Application)ctx).getBroadcastIntents())
			last=in;
		assertTrue(last.getBooleanExtra("reload_cached_list", false));

		// clear empties both the kept list and cachedIDs.
		AudioCache.clear();
		assertEquals(0, AudioCache.getCachedList(ctx).length);
		assertTrue(!AudioCache.isCached(1, 1) && AudioCache.cachedIDs.isEmpty());
	}
}
