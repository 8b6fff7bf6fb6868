/*
 * Shows one friend-requests view as the screen and starts loading its data once it is attached.
 */
package com.syvitix.android;

import android.os.Bundle;

public class FriendRequestsActivity extends CustomTitleActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FriendRequestsView view=new FriendRequestsView(this);
		setContentView(view);
		view.loadData();
	}
}
