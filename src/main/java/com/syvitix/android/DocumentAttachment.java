package com.syvitix.android;

import android.content.Context;
import android.view.View;

/**
 * A document: title, size in bytes, url, and thumb, a preview image URL (null or "" when there is
 * none). Shown as a DocAttachView, which opens it on a click.
 */
public class DocumentAttachment extends Attachment {
	public String title, thumb, url;
	public int size;

	@Override
	public View getViewForList(Context context){
		DocAttachView v=(DocAttachView)View.inflate(context, R.layout.attach_doc, null);
		v.setData(title, url, size);
		return v;
	}
}
