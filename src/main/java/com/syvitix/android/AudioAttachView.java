package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The view of an audio attachment (layout attach_audio). playlist holds every track of the post
 * and playlistPos this one's place in it; a tap plays that playlist from here. The player drops
 * its views on each new file, so the view joins it (addAttachView) when its track starts, and
 * follows the play state while it is shown (setPlaying).
 */
public class AudioAttachView extends LinearLayout implements View.OnClickListener, AudioPlayerService.AttachViewCallback {
	public AudioFile[] playlist;
	public int playlistPos;

	public AudioAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setPlaying(boolean playing){
		((ImageView)findViewById(R.id.aa_icon)).setImageResource(playing ? R.drawable.ic_pause_list : R.drawable.ic_play_list);
	}

	public void onClick(View v){
		Intent intent=new Intent(getContext(), AudioPlayerService.class);
		intent.putExtra("action", AudioPlayerService.ACTION_NEW_PLAYLIST);
		intent.putExtra("list", playlist);
		intent.putExtra("position", playlistPos);
		getContext().startService(intent);
	}

	public void onPlayStateChanged(int oid, int aid, int state){
		AudioPlayerService player=AudioPlayerService.sharedInstance;
		if(playlist==null || playlist[playlistPos].oid!=oid || playlist[playlistPos].aid!=aid || player==null)
			return;
		if(state==AudioPlayerService.STATE_INITING)
			player.addAttachView(this);
		else
			setPlaying(state==AudioPlayerService.STATE_PLAYING);
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		AudioPlayerService.addAttachViewCallback(this);
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		AudioPlayerService.removeAttachViewCallback(this);
		if(AudioPlayerService.sharedInstance!=null)
			AudioPlayerService.sharedInstance.removeAttachView(this);
	}
}
