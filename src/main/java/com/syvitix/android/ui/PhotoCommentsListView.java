package com.syvitix.android.ui;

import android.content.Context;

/**
 * The list of one photo's page in the viewer (PhotoViewerFragment): the photo and its info as
 * headers, then its comments. fromTop false puts the pull-to-refresh at the bottom, where it
 * brings the newest comments.
 */
public class PhotoCommentsListView extends RefreshableListView {

	public PhotoCommentsListView(Context context, boolean fromTop){
		super(context, fromTop);
	}
}
