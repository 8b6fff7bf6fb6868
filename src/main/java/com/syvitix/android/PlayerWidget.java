/*
 * Builds the home-screen player widget, whose buttons send AudioPlayerService a named action plus
 * a numeric "action" extra, and whose welcome area opens AudioListActivity. The controls or the
 * welcome area are shown depending on whether the service's shared instance exists when the update
 * runs, and one RemoteViews is pushed to every widget id.
 */
package com.syvitix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class PlayerWidget extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_player);
		// action = 3
		Intent playpause = new Intent(context, AudioPlayerService.class);
		playpause.setAction("PlayPause");
		playpause.putExtra("action", 3);
		// All PendingIntents here use request code 0 and no flags; they stay separate because each
		// Intent has its own action, which Intent.filterEquals compares.
		PendingIntent pendingPlaypause = PendingIntent.getService(context, 0, playpause, 0);
		remoteViews.setOnClickPendingIntent(R.id.w_player_play_pause, pendingPlaypause);
		// action = 5
		Intent nextTrack = new Intent(context, AudioPlayerService.class);
		nextTrack.setAction("Next");
		nextTrack.putExtra("action", 5);
		PendingIntent pendingNextTrack = PendingIntent.getService(context, 0, nextTrack, 0);
		remoteViews.setOnClickPendingIntent(R.id.w_player_next, pendingNextTrack);
		// action = 6
		Intent prevTrack = new Intent(context, AudioPlayerService.class);
		prevTrack.setAction("Prev");
		prevTrack.putExtra("action", 6);
		PendingIntent pendingPrevTrack = PendingIntent.getService(context, 0, prevTrack, 0);
		remoteViews.setOnClickPendingIntent(R.id.w_player_prev, pendingPrevTrack);
		// action = 4
		Intent showPlayer = new Intent(context, AudioPlayerService.class);
		showPlayer.setAction("Show");
		showPlayer.putExtra("action", 4);
		// Marks this intent as coming from outside the app's screens, as the service's
		// notification does.
		showPlayer.putExtra("from_notify", true);
		PendingIntent pendingShowPlayer = PendingIntent.getService(context, 0, showPlayer, 0);
		remoteViews.setOnClickPendingIntent(R.id.w_player_show, pendingShowPlayer);
		// shown when the player service is not running
		Intent openApp = new Intent(context, AudioListActivity.class);
		// inTab false opens the audio list on its own rather than inside a tab host.
		openApp.putExtra("inTab", false);
		PendingIntent appPending = PendingIntent.getActivity(context, 0, openApp, 0);
		remoteViews.setOnClickPendingIntent(R.id.w_player_welcome, appPending);
		// The service state is read once, when the update runs; the widget shows the track and
		// play state from that moment.
		if (AudioPlayerService.sharedInstance != null) {
			AudioFile f = AudioPlayerService.sharedInstance.getCurrentFile();
			if (f != null) {
				remoteViews.setTextViewText(R.id.w_player_artist, f.artist);
				remoteViews.setTextViewText(R.id.w_player_title, f.title);
			}
			// The button shows pause while playing and play otherwise.
			remoteViews.setImageViewResource(
					R.id.w_player_play_pause, AudioPlayerService.
					sharedInstance.isPlaying() ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);
			remoteViews.setViewVisibility(R.id.w_player_welcome, View.GONE);
			remoteViews.setViewVisibility(R.id.w_player_show, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_player_play_pause, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_player_next, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_player_prev, View.VISIBLE);
		} else {
			// With no running service, only the welcome area is shown, and it opens the app.
			remoteViews.setViewVisibility(R.id.w_player_welcome, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_player_show, View.GONE);
			remoteViews.setViewVisibility(R.id.w_player_play_pause, View.GONE);
			remoteViews.setViewVisibility(R.id.w_player_next, View.GONE);
			remoteViews.setViewVisibility(R.id.w_player_prev, View.GONE);
		}
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
}
