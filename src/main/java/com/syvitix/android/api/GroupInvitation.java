package com.syvitix.android.api;

import com.syvitix.android.UserProfile;

/**
 * An invitation to a group or event, and who sent it.
 */
public class GroupInvitation {
	public Group group;
	public UserProfile inviter;
}
