/*
 * Holds an attached track's ids, names and duration, and inflates attach_audio labelled with them;
 * AudioFile(AudioAttachment) copies these fields for the player.
 */
package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A track, shown as an AudioAttachView: "artist - title".
 */
public class AudioAttachment extends Attachment {
	public int aid, oid, duration;
	public String artist, title;

	@Override
	public View getViewForList(Context context){
		View v=View.inflate(context, R.layout.attach_audio, null);
		((TextView)v.findViewById(R.id.aa_title)).setText(artist+" - "+title);
		return v;
	}
}
