package com.syvitix.android.media;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen controls of AudioPlayerService: a RemoteControlClient, which the service hands
 * to AudioManager.registerRemoteControlClient itself (getActualRemoteControlClientObject), with
 * the playback state, the buttons shown and the track's metadata. The buttons come back as media
 * button intents through the PendingIntent given.
 */
public class RemoteControlClientCompat {
	private final RemoteControlClient client;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent){
		client=new RemoteControlClient(mediaButtonIntent);
	}

	public Object getActualRemoteControlClientObject(){
		return client;
	}

	/** RemoteControlClient.PLAYSTATE_*, e.g. 3 playing, 2 paused. */
	public void setPlaybackState(int state){
		client.setPlaybackState(state);
	}

	/** RemoteControlClient.FLAG_KEY_MEDIA_* or'ed. */
	public void setTransportControlFlags(int flags){
		client.setTransportControlFlags(flags);
	}

	public MetadataEditorCompat editMetadata(boolean startEmpty){
		return new MetadataEditorCompat(client.editMetadata(startEmpty));
	}

	public static class MetadataEditorCompat {
		private final RemoteControlClient.MetadataEditor editor;

		MetadataEditorCompat(RemoteControlClient.MetadataEditor editor){
			this.editor=editor;
		}

		/** A MediaMetadataRetriever.METADATA_KEY_* text. */
		public MetadataEditorCompat putString(int key, String value){
			editor.putString(key, value);
			return this;
		}

		public void apply(){
			editor.apply();
		}
	}
}
