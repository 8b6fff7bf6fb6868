package com.syvitix.android;

import android.content.Context;
import android.view.View;

/**
 * A wall post attached to a message, opened in PostViewActivity.
 */
public class PostAttachment extends Attachment {
	public NewsEntry post;

	@Override
	public View getViewForList(Context context){
		return row(context, R.drawable.ic_msg_attach_fwd, context.getResources().getString(R.string.attach_wall_post));
	}
}
