package com.syvitix.android;

import android.content.Context;
import android.view.View;

/**
 * A link: url (scheme://host/...) and its page title.
 */
public class LinkAttachment extends Attachment {
	public String url, title;

	@Override
	public View getViewForList(Context context){
		return row(context, R.drawable.ic_link, title==null || title.length()==0 ? url : title);
	}
}
