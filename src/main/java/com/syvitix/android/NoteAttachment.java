package com.syvitix.android;

import android.content.Context;
import android.view.View;

/**
 * A note, shown by its title.
 */
public class NoteAttachment extends Attachment {
	public String title;

	@Override
	public View getViewForList(Context context){
		return row(context, R.drawable.ic_msg_attach_doc, title);
	}
}
