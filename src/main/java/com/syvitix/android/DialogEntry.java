/*
 * Holds one conversation row. setLastMessage keeps the raw text plus a one-line display copy, with
 * newlines turned into spaces and emoji replaced.
 */
package com.syvitix.android;

import java.util.Vector;

public class DialogEntry {
	public UserProfile profile;
	public int mid;
	public int time;
	public boolean isOut;
	public boolean readState;
	public String lastMessage;
	public CharSequence displayableLastMessage;
	
	public void setLastMessage(String msg) {
		lastMessage = msg;
		displayableLastMessage = Global.replaceEmoji(msg.replace('\n', ' '));
	}
	public String lastMsgPhoto;
	public boolean isConference = false;
	public Vector<Integer> unreadIDs = new Vector<Integer>();
	public int attachmentType = -1;
}
