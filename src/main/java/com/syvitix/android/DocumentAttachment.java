package com.syvitix.android;

import android.content.Context;
import android.view.View;

/**
 * A document: title, size in bytes, url, and thumb, a preview image URL (null or "" when there is
 * none).
 */
public class DocumentAttachment extends Attachment {
	public String title, thumb, url;
	public int size;

	@Override
	public View getViewForList(Context context){
		return row(context, R.drawable.ic_msg_attach_doc, title);
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}
}
