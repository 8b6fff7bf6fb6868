/*
 * A vertical player layout: a title bar with back, add and (on API 11+) menu buttons sits above
 * the inflated audio_player controls. Button handlers call AudioPlayerService.sharedInstance and
 * mostly do nothing when it is null. After register, the service pushes state back through
 * displayInfo, setPlaying, setProgress, setBuffered and setNumber. The view is hosted either by
 * AudioPlayerActivity or inside a SlidingDrawer, which decides how a title tap closes it. The
 * canUpdateProgress flag stops service progress updates while the user drags the seek bar.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.ui.SlidingDrawer;

import org.json.JSONObject;

public class AudioPlayerView extends LinearLayout {
	
	ImageView addBtn;
	/**
	 * False from the start of a seek-bar drag until its release, so setProgress does not move the
	 * thumb under the user's finger.
	 */
	boolean canUpdateProgress = true;

	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public AudioPlayerView(Context context){
		super(context);
		init();
	}
	
	private void init(){
		setOrientation(VERTICAL);
		// Inflated without a parent, so layout params are set by hand; the height is 48 scaled by
		// Global.scale.
		View titleBar = inflate(getContext(), R.layout.window_title, null);
		titleBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Global.scale(48)));
		addView(titleBar);
		((TextView)titleBar.findViewById(R.id.title_text_view)).setText("");
		View aview = inflate(getContext(), R.layout.audio_player, null);
		aview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aview);
		
		// Shown only for tracks the user does not own (see displayInfo). Its container is found
		// through this view's findViewById, which works only because titleBar was added above.
		addBtn=new ImageView(getContext());
		addBtn.setImageResource(R.drawable.ic_btn_plus);
		addBtn.setScaleType(ImageView.ScaleType.CENTER);
		addBtn.setPadding((int)(12*Global.displayDensity), 0, (int)(12*Global.displayDensity), 0);
		((ViewGroup)findViewById(R.id.title_buttons_container_right)).addView(addBtn);
		addBtn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addCurrentFile();				
			}
		});
		
		ImageView backBtn=new ImageView(getContext());
		backBtn.setImageResource(R.drawable.ic_back);
		LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bparams.gravity=Gravity.CENTER_VERTICAL;
		backBtn.setLayoutParams(bparams);
		// Lets the back arrow show the pressed state of the whole title bar it sits in.
		backBtn.setDuplicateParentStateEnabled(true);
		((ViewGroup)titleBar.findViewById(R.id.title_buttons_container_left)).addView(backBtn, 0);
		
		// The whole title bar acts as back. It finishes the activity when hosted by
		// AudioPlayerActivity; otherwise it treats the parent as a SlidingDrawer and animates it
		// closed.
		titleBar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(getContext() instanceof AudioPlayerActivity)((Activity)getContext()).finish();
				else ((SlidingDrawer)getParent()).animateClose();
			}
		});
		// PopupMenu and DrawableContainer fade durations exist only from API 11, so the menu
		// button and fading next/prev icons are set up only there.
		if(Integer.parseInt(Build.VERSION.SDK)>=11){
			ImageView btnMenu = new ImageView(getContext());
			btnMenu.setImageResource(R.drawable.ic_btn_menu);
			LayoutParams bparams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			bparams1.gravity = Gravity.CENTER_VERTICAL;
			bparams1.leftMargin = Global.scale(3);
			bparams1.bottomMargin = Global.scale(1);
			btnMenu.setLayoutParams(bparams1);
			btnMenu.setPadding((int)(12*Global.displayDensity), 0, (int)(5*Global.displayDensity), 0);
			View vv=findViewById(R.id.titlebar);
			// Keeps the left padding but clears top, right and bottom padding on the title bar.
			vv.setPadding(vv.getPaddingLeft(), 0, 0, 0);
			btnMenu.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(final View v) {					
					final PopupMenu pm = new PopupMenu(getContext(), v);
					final Menu menu = pm.getMenu();
					pm.getMenuInflater().inflate(R.menu.audio, menu);	
					// If any step throws, for example because sharedInstance is null, the rest of
					// the visibility and enable settings are skipped and the menu still shows with
					// its inflated defaults.
					try{
						boolean enableCache = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("enableAudioCache", true);
						menu.findItem(R.id.audio_cache).setVisible(true);
						menu.findItem(R.id.audio_delete).setVisible(true);
						menu.findItem(R.id.audio_add).setVisible(true);
						menu.findItem(R.id.audio_search_artist).setVisible(true);					
						menu.findItem(R.id.main_menu_settings).setVisible(false);
						menu.findItem(R.id.main_menu_about).setVisible(false);
						menu.findItem(R.id.main_menu_exit).setVisible(false);
						// The same owner rule as the activity menu: delete for the user's own
						// tracks or owner 0, add otherwise.
						menu.findItem(R.id.audio_delete).setEnabled(AudioPlayerService.sharedInstance.getOid() == Global.uid || AudioPlayerService.sharedInstance.getOid() == 0);
						menu.findItem(R.id.audio_add).setEnabled(AudioPlayerService.sharedInstance.getOid() != Global.uid && AudioPlayerService.sharedInstance.getOid() != 0);
						menu.findItem(R.id.audio_lyrics).setEnabled(AudioPlayerService.sharedInstance == null || AudioPlayerService.sharedInstance.getCurrentFile() == null || AudioPlayerService.sharedInstance.getCurrentFile().lyricsID <= 0 ? false : true);
						menu.findItem(R.id.audio_cache).setEnabled(enableCache);
						AudioFile f = AudioPlayerService.sharedInstance.getCurrentFile();
						if(f!=null && AudioCache.isCachedByUser(f.oid, f.aid))menu.findItem(R.id.audio_cache).setVisible(false);
					}catch(Exception x){}
					pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {					
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Items go to the hosting activity when it is a list or player screen.
							// Otherwise they go to AudioListActivity.lastInstance, and any failure
							// there is ignored while the click still counts as handled.
							if(getContext() instanceof AudioListActivity || getContext() instanceof AudioPlayerActivity)return ((Activity)getContext()).onOptionsItemSelected(item);
							try{
								return AudioListActivity.lastInstance.onOptionsItemSelected(item);
							}catch(Exception x){}
							return true;
						}
					});
					pm.show();
				}
			});
			((ViewGroup)findViewById(R.id.title_buttons_container_right)).addView(btnMenu);			
			// Next/prev drawables fade in over 200 ms and out over 350 ms when their state
			// changes.
			Drawable next=getResources().getDrawable(R.drawable.ic_player_next);
			((DrawableContainer)next).setEnterFadeDuration(200);
			((DrawableContainer)next).setExitFadeDuration(350);
			((ImageView)findViewById(R.id.aplayer_next)).setImageDrawable(next);
			Drawable prev=getResources().getDrawable(R.drawable.ic_player_prev);
			((DrawableContainer)prev).setEnterFadeDuration(200);
			((DrawableContainer)prev).setExitFadeDuration(350);
			((ImageView)findViewById(R.id.aplayer_prev)).setImageDrawable(prev);			
		}
		findViewById(R.id.aplayer_play).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance==null)return;
				// Remote control is dropped when pausing and taken when starting, before the play
				// state flips.
				if (AudioPlayerService.sharedInstance.isPlaying())
					AudioPlayerService.sharedInstance.unregisterRemoteControl();
				else
					AudioPlayerService.sharedInstance.registerRemoteControl();
				AudioPlayerService.sharedInstance.togglePlayPause();
			}
		});
		findViewById(R.id.aplayer_next).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance==null)return;
				AudioPlayerService.sharedInstance.nextTrack();				
			}
		});
		findViewById(R.id.aplayer_prev).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(AudioPlayerService.sharedInstance==null)return;
				AudioPlayerService.sharedInstance.prevTrack();
			}
		});
		((SeekBar)findViewById(R.id.aplayer_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek bar's progress value is passed to the service unchanged.
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.seek(seekBar.getProgress());
				// Updates resume after the seek is sent, or at once when there is no service.
				canUpdateProgress=true;				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				canUpdateProgress=false;				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		((TextView)findViewById(R.id.title_text_view)).setText("");
		((TextView)findViewById(R.id.aplayer_artist)).setText("");
		((TextView)findViewById(R.id.aplayer_title)).setText("");
		
		// The repeat and shuffle buttons start out matching the service. Without a service they
		// stay unselected.
		if(AudioPlayerService.sharedInstance != null)
		{
			findViewById(R.id.aplayer_repeat).setSelected(AudioPlayerService.sharedInstance.isLoop());
			findViewById(R.id.aplayer_shuffle).setSelected(AudioPlayerService.sharedInstance.isRandom());
		}
		findViewById(R.id.aplayer_repeat).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(AudioPlayerService.sharedInstance != null)
				{
					// Reads the flag back after toggling, so the button shows the service's actual
					// state.
					AudioPlayerService.sharedInstance.setLoop(!AudioPlayerService.sharedInstance.isLoop());
					findViewById(R.id.aplayer_repeat).setSelected(AudioPlayerService.sharedInstance.isLoop());
				}
			}
		});
		findViewById(R.id.aplayer_shuffle).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(AudioPlayerService.sharedInstance != null)
				{
					AudioPlayerService.sharedInstance.setRandom(!AudioPlayerService.sharedInstance.isRandom());
					findViewById(R.id.aplayer_shuffle).setSelected(AudioPlayerService.sharedInstance.isRandom());
				}
			}
		});
		findViewById(R.id.aplayer_broadcast).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(AudioPlayerService.sharedInstance != null)
				{
					AudioPlayerService.sharedInstance.setBroadcast(!AudioPlayerService.sharedInstance.isBroadcast());
					findViewById(R.id.aplayer_broadcast).setSelected(AudioPlayerService.sharedInstance.isBroadcast() ? false : true);
				}
			}
		});
		// The icons are static, so they load once and are shared by every instance. The fade
		// durations are applied again to the same objects on each init.
		if(playIcon==null){
			playIcon=getResources().getDrawable(R.drawable.ic_player_play);
			pauseIcon=getResources().getDrawable(R.drawable.ic_player_pause);
		}
		if(Build.VERSION.SDK_INT>=11){
			((DrawableContainer)playIcon).setEnterFadeDuration(200);
			((DrawableContainer)playIcon).setExitFadeDuration(350);
			((DrawableContainer)pauseIcon).setEnterFadeDuration(200);
			((DrawableContainer)pauseIcon).setExitFadeDuration(350);
		}
		
	}
	
	public boolean isRegistered = false;
	/**
	 * Returns false and leaves isRegistered unchanged when no service exists.
	 */
	public boolean register()
	{
		if(AudioPlayerService.sharedInstance!=null)
		{
			AudioPlayerService.sharedInstance.registerPlayerView(this);
			isRegistered=true;
		}
		else
			return false;
		return true;
	}
	
	public void unregister()
	{
		if(AudioPlayerService.sharedInstance!=null)
		{
			AudioPlayerService.sharedInstance.unregisterPlayerView(this);
			isRegistered=false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		return true;
	}
	
	/**
	 * Set by displayInfo. While it is null, addCurrentFile does nothing.
	 */
	AudioFile file;
	
	/**
	 * Unlike the activity's version, this adds the displayed file. On success it rewrites that
	 * file's oid and aid in place before giving it to the list and the service.
	 */
	public void addCurrentFile(){
		if(file==null)return;
		new APIRequest("audio.add")
		.param("aid", file.aid)
		.param("oid", file.oid)
		.handler(new APIRequest.APIHandler(){

			@Override
			public void success(JSONObject r) {
				Toast.makeText(getContext(), R.string.audio_added, Toast.LENGTH_SHORT).show();
				try {
					file.oid=Global.uid;
					file.aid=r.getInt("response");
					if(AudioListActivity.fromTab!=null)
						AudioListActivity.fromTab.addFromTop(file);
					AudioPlayerService.sharedInstance.setCurrentFileIDs(file.oid, file.aid);
					addBtn.setVisibility(View.GONE);
				} catch (Exception x) { Log.w("vk", x); }
				}

			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.audio_add_error, Toast.LENGTH_SHORT).show();	
			}
			
		}).exec(this);
		
	}
	
	public void displayInfo(AudioFile f){
		file=f;		
		// Hides the add button for tracks whose owner is the current user.
		addBtn.setVisibility(f.oid==Global.uid ? View.GONE : View.VISIBLE);
		((TextView)findViewById(R.id.aplayer_artist)).setText(f.artist);
		((TextView)findViewById(R.id.aplayer_title)).setText(f.title);
		((TextView)findViewById(R.id.aplayer_duration)).setText(f.durationS);
	}
	
	public void enableBroadcast(final boolean enable) {
		// Posted so the selection change runs on the UI thread whichever thread calls this.
		post(new Runnable() {
			public void run() {
				findViewById(R.id.aplayer_broadcast).setSelected(enable);
			}
		});
	}
	public void enableControlButtons(boolean enable){
		findViewById(R.id.aplayer_play).setEnabled(enable);
		findViewById(R.id.aplayer_next).setEnabled(enable);
		findViewById(R.id.aplayer_prev).setEnabled(enable);
	}
	
	/**
	 * Shows the track position as "current of total" using the player_num format string.
	 */
	public void setNumber(int current, int total){
		((TextView)findViewById(R.id.title_text_view)).setText(getResources().getString(R.string.player_num, current, total));
	}
	
	public void setPlaying(boolean playing){
		((ImageView)findViewById(R.id.aplayer_play)).setImageDrawable(playing ? pauseIcon : playIcon);
	}
	
	public void setProgress(int progr, String sDuration){
		// Updates that arrive during a drag are dropped, not queued; the next one after release
		// applies.
		if(canUpdateProgress){
			((SeekBar)findViewById(R.id.aplayer_progress)).setProgress(progr);
			((TextView)findViewById(R.id.aplayer_time)).setText(sDuration);
		}
	}
	
	/**
	 * The secondary bar shows how much has been buffered, on the same scale as the main progress.
	 */
	public void setBuffered(int progr){
		((SeekBar)findViewById(R.id.aplayer_progress)).setSecondaryProgress(progr);			
	}
	
	private static Drawable playIcon, pauseIcon;
}
