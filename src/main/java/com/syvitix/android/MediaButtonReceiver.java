package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Headset and lock-screen media buttons (AudioPlayerService registers this receiver while it
 * plays): each press becomes the player's control broadcast, whose actions are AudioPlayerService's
 * 3 play/pause, 5 next, 6 previous and 7 pause if playing.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		if(!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;
		KeyEvent ev=(KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if(ev==null || ev.getAction()!=KeyEvent.ACTION_DOWN || ev.getRepeatCount()>0)
			return;
		int action;
		switch(ev.getKeyCode()){
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			action=3;
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			action=5;
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			action=6;
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			action=7;
			break;
		default:
			return;
		}
		Intent control=new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL);
		control.putExtra("action", action);
		context.sendBroadcast(control);
		if(isOrderedBroadcast())
			abortBroadcast();
	}
}
