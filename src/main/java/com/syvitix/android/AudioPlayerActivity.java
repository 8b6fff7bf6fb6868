/*
 * A full-screen player screen that shows an AudioPlayerView and acts on the track held by
 * AudioPlayerService.sharedInstance. onCreate builds the view and hands it to the service, and
 * onDestroy takes it back. The menu enables add or delete by comparing the track's owner id with
 * Global.uid. Add and delete send API requests, and on success they update the service's current
 * file and, if it exists, the list in AudioListActivity.fromTab. Because onPause finishes the
 * activity, it never stays in the background.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.syvitix.android.api.AudioGetLyrics;
import com.syvitix.android.cache.AudioCache;

import org.json.JSONObject;

public class AudioPlayerActivity extends CustomTitleActivity {
	
	AudioPlayerView contentView;
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		// Must run before setContentView, and drops the system title because AudioPlayerView
		// inflates its own title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		hideTitle();
		contentView=new AudioPlayerView(this);
		setContentView(contentView);
		// If no service exists yet, register does nothing and returns false, so the view gets no
		// updates from the service.
		contentView.register();
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Copies the current track into the user's list. The numeric "response" is the new track id,
	 * so the service's current file becomes (Global.uid, new id) and the add button is hidden.
	 */
	public void addCurrentFile(){
		new APIRequest("audio.add")
		.param("aid", AudioPlayerService.sharedInstance.getAid())
		.param("oid", AudioPlayerService.sharedInstance.getOid())
		.handler(new APIRequest.APIHandler(){

			@Override
			public void success(JSONObject r) {
				Toast.makeText(AudioPlayerActivity.this, R.string.audio_added, Toast.LENGTH_SHORT).show();
				try {
					AudioPlayerService.sharedInstance.setCurrentFileIDs(Global.uid, r.getInt("response"));
					if(AudioListActivity.fromTab!=null)
						AudioListActivity.fromTab.addFromTop(AudioPlayerService.sharedInstance.getCurrentFile());
					contentView.addBtn.setVisibility(View.GONE);
				} catch (Exception x) { Log.w("vk", x); }
				}

			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(AudioPlayerActivity.this, R.string.audio_add_error, Toast.LENGTH_SHORT).show();	
			}
			
		}).exec(this);
		
	}
	
	public void deleteCurrentFile(){
		new APIRequest("audio.delete")
		.param("aid", AudioPlayerService.sharedInstance.getAid())
		.param("oid", AudioPlayerService.sharedInstance.getOid())
		.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r) {
				Toast.makeText(AudioPlayerActivity.this, R.string.audio_deleted, Toast.LENGTH_SHORT).show();
				if(AudioListActivity.fromTab!=null)
					AudioListActivity.fromTab.delete(AudioPlayerService.sharedInstance.getCurrentFile());
				// When removeCurrentFile returns true, the player is closed instead of moving on.
				boolean needFinish = AudioPlayerService.sharedInstance.removeCurrentFile();
				if (needFinish)
					finish();
				}

			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(AudioPlayerActivity.this, R.string.error, Toast.LENGTH_SHORT).show();	
			}
			
		}).exec(this);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){		
		// Returning false keeps the menu from opening when there is no service or, further down,
		// no current file.
		if (AudioPlayerService.sharedInstance == null){
			return false;
		}
		menu.findItem(R.id.main_menu_settings).setVisible(false);
		menu.findItem(R.id.main_menu_about).setVisible(false);
		menu.findItem(R.id.main_menu_exit).setVisible(false);
		// The preference defaults to true when it has never been set.
		boolean enableCache = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableAudioCache", true);
		menu.findItem(R.id.audio_cache).setEnabled(enableCache);
		// Owner id 0 counts the same as the user's own id, so delete and add are never enabled
		// together.
		menu.findItem(R.id.audio_delete).setEnabled(AudioPlayerService.sharedInstance.getOid() == Global.uid || AudioPlayerService.sharedInstance.getOid() == 0);
		menu.findItem(R.id.audio_add).setEnabled(AudioPlayerService.sharedInstance.getOid() != Global.uid && AudioPlayerService.sharedInstance.getOid() != 0);
		menu.findItem(R.id.audio_lyrics).setEnabled(AudioPlayerService.sharedInstance != null && AudioPlayerService.sharedInstance.getCurrentFile() != null && AudioPlayerService.sharedInstance.getCurrentFile().lyricsID > 0);		
		AudioFile f = AudioPlayerService.sharedInstance.getCurrentFile();
		if (f != null)
		{
			if (AudioCache.isCachedByUser(f.oid, f.aid))
				menu.findItem(R.id.audio_cache).setVisible(false);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.audio_add:
			addCurrentFile();
			break;
		case R.id.audio_delete:
			deleteCurrentFile();
			break;
		case R.id.audio_cache:
		{
			AudioFile f = AudioPlayerService.sharedInstance.getCurrentFile();
			// Skips saving a track the user has already cached, so it is not stored twice.
			if(!AudioCache.isCachedByUser(f.oid, f.aid)){
				AudioCache.saveCurrent(true);
			}
		}
			break;
		case R.id.audio_uncache:
			AudioCache.deleteCurrent();			
			break;
		case R.id.audio_search_artist: {
			// Closes the player first, then opens the list searching for the current artist within
			// the user's own audio.
			finish();
			Intent intent = new Intent(this, AudioListActivity.class);
			intent.putExtra("search_query", AudioPlayerService.sharedInstance.getCurrentFile().artist);
			intent.putExtra("oid", Global.uid);
			startActivity(intent);
			break;
		}
		case R.id.audio_lyrics: {
			showAudioLyrics();
			break;
		}
		default:
			break;
		}
		return true;
	}
	
	public static final int RESULT_SEARCH_ARTIST =2;
	
	/**
	 * Returns silently with no service or file. It shows an error toast when the track has no
	 * lyrics id (zero or less). Otherwise it fetches the text and shows it in a dialog.
	 */
	public void showAudioLyrics()
	{
		if (AudioPlayerService.sharedInstance == null)
			return;
		AudioFile f = AudioPlayerService.sharedInstance.getCurrentFile();
		if (f == null)
			return;
		if (f.lyricsID <= 0) 
		{
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			return;
		}
		new AudioGetLyrics(f.lyricsID)
		.setCallback(new AudioGetLyrics.Callback() {
			
			@Override
			public void success(String text) {
				new AlertDialog.Builder(AudioPlayerActivity.this)
				.setTitle(R.string.audio_lyrics)
				.setMessage(text)
				.setPositiveButton(R.string.close, null)
				.show();
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(AudioPlayerActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this)
		.exec(this);		
	} 
	
	@Override
	public void onDestroy(){
		// Detaches the view before the activity is torn down.
		contentView.unregister();
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Leaving the screen in any way, including switching apps, ends the activity.
		finish();
	}

}
