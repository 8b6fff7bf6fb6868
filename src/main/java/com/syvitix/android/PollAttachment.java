package com.syvitix.android;

import android.content.Context;
import android.view.View;

/**
 * A poll, shown by its question.
 */
public class PollAttachment extends Attachment {
	public String question;

	@Override
	public View getViewForList(Context context){
		return row(context, R.drawable.ic_poll, question);
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}
}
