/*
 * Runs the friends and user-list API calls through Calls.run as user 1 against the stub server's
 * seed data. The checks compare uids in order: friend order by hints, deleting a friend, phone
 * lookup, paged search, favourites, and names and photos for a user and a group. A second test
 * checks counted lists, where each callback gives a total and a page of users. Deleting Boris
 * changes the server for the rest of the first test.
 */
package com.syvitix.android.api;

import static com.syvitix.android.api.Calls.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syvitix.android.TestEnv;
import com.syvitix.android.UserProfile;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friends and other lists of users (seed.json, user 1). */
@RunWith(RobolectricTestRunner.class)
public class FriendsCallsTest {

	/**
	 * Calls give users either as a UserProfile array or as a List; both become uids in the order
	 * given.
	 */
	static int[] uids(Object list){
		List<?> l=list instanceof UserProfile[] ? Arrays.asList((UserProfile[])list) : (List<?>)list;
		int[] r=new int[l.size()];
		for(int i=0;i<r.length;i++)
			r[i]=((UserProfile)l.get(i)).uid;
		return r;
	}

	@Test
	public void friendsAndUserLists() throws Exception{
		TestEnv.signIn(1);
		String base=TestEnv.server().base();
		FriendsGet fget=new FriendsGet(0, false);
		// The order parameter is added to the request directly before it runs.
		fget.param("order", "hints");
		UserProfile[] friends=(UserProfile[])run(fget, FriendsGet.Callback.class)[0];
		// hints: most messages first (Boris 3, Clara 2, Daniel 1, Eva 1, Felix 0)
		assertArrayEquals(new int[]{2, 3, 4, 5, 6}, uids(friends));
		assertEquals("Boris", friends[0].firstName);
		assertEquals("Boris Lind", friends[0].fullName);
		assertEquals(base+"/img/u2_50x50.png", friends[0].photo);
		assertEquals(1, friends[0].online);
		assertArrayEquals(new int[]{2, 4}, uids(run(new FriendsGet(3, true), FriendsGet.Callback.class)[0]));

		// The delete callback gives the uid that was removed, 2, and 1.
		assertArrayEquals(new Object[]{2, 1}, run(new FriendsDelete(2), FriendsDelete.Callback.class));
		assertArrayEquals(new int[]{3, 4, 5, 6}, uids(run(new FriendsGet(0, false), FriendsGet.Callback.class)[0]));
		// Deleting someone who is no longer a friend fails with code 100, naming uid.
		assertArrayEquals(new Object[]{"fail", 100, "One of the parameters specified was missing or invalid: uid"}, run(new FriendsDelete(2), FriendsDelete.Callback.class));

		// Clara is a friend already; Hugo's number is written another way
		Vector<UserProfile> found=(Vector<UserProfile>)run(new FriendsGetByPhones(new Vector<String>(Arrays.asList("+15550100003", "555-010-0008"))), FriendsGetByPhones.Callback.class)[0];
		assertArrayEquals(new int[]{8}, uids(found));
		// The flag is false because Hugo is not a friend.
		assertFalse(found.get(0).f);

		// With offset 0 and count 1, "an" gives user 1 as the first match and 2 as the total;
		// offset 1 then gives Daniel Reed.
		Object[] r=run(new UsersSearch("an", 0, 1), UsersSearch.Callback.class);
		assertArrayEquals(new int[]{1}, uids(r[0]));
		assertEquals(2, r[1]);
		assertEquals("Daniel Reed", ((UserProfile[])run(new UsersSearch("an", 1, 1), UsersSearch.Callback.class)[0])[0].fullName);

		assertArrayEquals(new int[]{3, 8}, uids(run(new FaveGetUsers(), FaveGetUsers.Callback.class)[0]));
		assertArrayEquals(new Object[]{"Boris Lind", base+"/img/u2_50x50.png"}, run(new GetUserNameAndPhoto(2), GetUserNameAndPhoto.Callback.class));
		// A negative id names a group: -1 gives group 1's name and photo.
		assertArrayEquals(new Object[]{"Harbour Photo Club", base+"/img/g1_50x50.png"}, run(new GetUserNameAndPhoto(-1), GetUserNameAndPhoto.Callback.class));
	}

	@Test
	public void countedListsOfUsers() throws Exception{
		TestEnv.signIn(1);
		// likes of photo 1 of user 1, the voters of answer 1 of the group's poll, followers
		r(new Object[]{2, new int[]{2, 3}}, run(new LikesGetList(1, 1, 1, 0, 100), LikesGetList.Callback.class));
		r(new Object[]{2, new int[]{2}}, run(new PollsGetVoters(-1, 1, 1, 1, 100), PollsGetVoters.Callback.class));
		r(new Object[]{1, new int[]{7}}, run(new SubscriptionsGetFollowers(1, 0, 100), SubscriptionsGetFollowers.Callback.class));
		// A total of 4 members, of which this page gives users 2 and 3.
		r(new Object[]{4, new int[]{2, 3}}, run(new GroupsGetMembers(1, 1, 2), GroupsGetMembers.Callback.class));
	}

	/**
	 * want holds the expected total and the expected uids in order; got holds the callback's count
	 * and its list of users.
	 */
	static void r(Object[] want, Object[] got){
		assertEquals(want[0], got[0]);
		assertArrayEquals((int[])want[1], uids(got[1]));
	}
}
