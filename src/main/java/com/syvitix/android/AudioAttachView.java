package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The view of an audio attachment (layout attach_audio). playlist holds every track of the post
 * and playlistPos this one's place in it; a tap plays them from here. The player tells it whether
 * it plays (setPlaying).
 */
public class AudioAttachView extends LinearLayout {
	public AudioFile[] playlist;
	public int playlistPos;

	public AudioAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(getContext(), AudioPlayerService.class);
				intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
				intent.putExtra("list", playlist);
				intent.putExtra("position", playlistPos);
				getContext().startService(intent);
			}
		});
	}

	public void setPlaying(boolean playing){
		((ImageView)findViewById(R.id.aa_icon)).setImageResource(playing ? R.drawable.ic_pause_list : R.drawable.ic_play_list);
	}
}
