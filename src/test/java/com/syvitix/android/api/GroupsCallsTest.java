/*
 * Exercises the group calls as user 1 against the test server: listing groups, reading and
 * accepting invitations, leaving, searching, a refused list, and joining a closed group without an
 * invitation. The steps run in order on shared server state, so each assertion depends on what the
 * earlier calls changed.
 */
package com.syvitix.android.api;

import static com.syvitix.android.api.Calls.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.TestEnv;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Groups (seed.json: user 1 is in groups 1, 2 and 4 and invited to the closed group 3). */
@RunWith(RobolectricTestRunner.class)
public class GroupsCallsTest {

	/**
	 * Collects the ids in list order so a whole list can be compared with one assertArrayEquals.
	 */
	static int[] ids(Vector<Group> groups){
		int[] r=new int[groups.size()];
		for(int i=0;i<r.length;i++)
			r[i]=groups.get(i).id;
		return r;
	}

	static Vector<Group> groupsOf(int uid) throws Exception{
		// Element 0 of the array returned by run is the list passed to the success callback.
		return (Vector<Group>)run(new GroupsGet(uid), GroupsGet.Callback.class)[0];
	}

	@Test
	public void listsJoinsAndLeaves() throws Exception{
		TestEnv.signIn(1);
		String base=TestEnv.server().base();
		Vector<Group> groups=groupsOf(1);
		assertArrayEquals(new int[]{1, 2, 4}, ids(groups));
		assertEquals("Harbour Photo Club", groups.get(0).name);
		assertEquals(base+"/img/g1_50x50.png", groups.get(0).photo);
		assertTrue(groups.get(0).isAdmin);
		assertEquals(1, groups.get(1).type);
		assertEquals(1767261600, groups.get(1).startTime);
		assertEquals(2, groups.get(2).type);

		ArrayList<GroupInvitation> invs=(ArrayList<GroupInvitation>)run(new GroupsGetInvites(), GroupsGetInvites.Callback.class)[0];
		assertEquals(1, invs.size());
		assertEquals("City Cyclists", invs.get(0).group.name);
		assertTrue(invs.get(0).group.isClosed);
		assertEquals("Daniel Reed", invs.get(0).inviter.fullName);

		// the invitation to the closed group is accepted
		assertEquals(0, run(new GroupsJoin(3), GroupsJoin.Callback.class).length);
		// Joining 3 and leaving 4 turn the list {1, 2, 4} into {1, 2, 3}, and the invitation that
		// was used no longer appears.
		run(new GroupsLeave(4), GroupsLeave.Callback.class);
		assertArrayEquals(new int[]{1, 2, 3}, ids(groupsOf(1)));
		assertEquals(0, ((ArrayList<?>)run(new GroupsGetInvites(), GroupsGetInvites.Callback.class)[0]).size());

		// Searches with offset 0 and count 100; r[1] holds the total, 2 here, matching the two ids
		// returned.
		Object[] r=run(new GroupsSearch("cl", 0, 100), GroupsSearch.Callback.class);
		assertArrayEquals(new int[]{1, 3}, ids((Vector<Group>)r[0]));
		assertEquals(2, r[1]);

		// As this comparison shows, a failing call comes back from run as "fail", the error code
		// and the message.
		assertArrayEquals(new Object[]{"fail", 260, "Access to the groups list is denied due to the user's privacy settings"}, run(new GroupsGet(8), GroupsGet.Callback.class));

		// without an invitation, joining a closed group only asks to join
		TestEnv.signIn(2);
		run(new GroupsJoin(3), GroupsJoin.Callback.class);
		// User 2's list stays {1, 2}, so the request to join group 3 did not make user 2 a member.
		assertArrayEquals(new int[]{1, 2}, ids(groupsOf(2)));
	}
}
