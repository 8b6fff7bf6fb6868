/*
 * Plays one video full-screen in landscape. It takes a VideoFile from the intent, and if the file
 * has no playable or external URL it first fetches the file by id. It then lets the user pick a
 * quality and passes that URL to a PlayerWrapper drawing on a TextureView or a SurfaceView. The
 * wrapper reports back through the PlayerStateListener methods, which post their view work to the
 * UI thread: they size the video, drive the seek bar and time labels, toggle the buffering spinner
 * and, on completion, show an end menu with replay, comment and like actions. The play, resize,
 * tap and seek-bar handlers ignore input until onPlayerReady sets ready. The timer field holds the
 * pending auto-hide of the top and bottom bars. A wake lock, a call-state listener and broadcasts
 * to the music player are set up in onCreate and undone in onDestroy.
 */
package com.syvitix.android;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.android.api.VideoFile;
import com.syvitix.android.api.VideoGetById;
import com.syvitix.android.api.WallLike;
import com.syvitix.android.media.PlayerWrapper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewVideoPlayerActivity extends CustomTitleActivity implements PlayerWrapper.PlayerStateListener, SeekBar.OnSeekBarChangeListener {
	private SurfaceView surface;
	private PlayerWrapper player;
	private ProgressBar progress;
	private SeekBar seekBar;
	/**
	 * True while the title and bottom bars are shown; starts true because the layout shows them,
	 * and showUI and hideUI only animate when this flag disagrees with the request.
	 */
	private boolean uiVisible=true;
	/**
	 * Set while a finger is on the seek bar so that playback position callbacks stop moving the
	 * thumb under it.
	 */
	private boolean seeking;
	/**
	 * Mirrors whether play or pause was last issued from this activity; the play button uses it to
	 * choose the call and icon, and the call listener only pauses when it is true.
	 */
	private boolean playing;
	/**
	 * Pending auto-hide task, or null when none is scheduled; hideUI(int) cancels and replaces it,
	 * so only the latest delay takes effect.
	 */
	private Timer timer;
	private VideoFile file;
	/**
	 * Video size in pixels from onPlayerReady; resize divides by these values, so they only mean
	 * something once the player is ready.
	 */
	private int width, height;
	/**
	 * false fits the whole frame inside the screen with bars; true scales so the frame covers the
	 * screen and its overflow is cropped.
	 */
	private boolean fillScreen=false;
	private boolean ready=false;
	private PowerManager.WakeLock wakelock;
	/**
	 * Set just before the activity changes system UI visibility itself, so the visibility listener
	 * skips that one echo instead of treating it as a user request to show the bars.
	 */
	private boolean ignoreNextVisibilityChange=false;
	private ImageView thumb;
	/**
	 * Records that the call listener made the pause, so that only that pause is undone when the
	 * call ends.
	 */
	private boolean pausedByCall=false;
	private CallStateReceiver callStateReceiver=new CallStateReceiver();
	/**
	 * canLike stays false while a like request is in flight, which blocks a second tap until the
	 * callback runs.
	 */
	private boolean isLiked=false, canLike=true;
	private int numLikes, numComments;
	private View endMenu;
	private Animation animBottomShow, animBottomHide, animTopShow, animTopHide;
	/**
	 * completed is set when playback ends; onPause then sets needRestartPlayer, and replay
	 * rebuilds the surface and player before playing again.
	 */
	private boolean needRestartPlayer=false, completed=false;
	/**
	 * Last value reported by the system UI visibility listener. It starts at 1, so resize does not
	 * apply the zero-visibility translation before the first report.
	 */
	private int uiVisibility=1;
	/**
	 * Non-null only on the TextureView path; otherwise surface is used, and resize handles
	 * whichever of the two exists.
	 */
	private TextureView texView;
	/**
	 * The first resize sizes the TextureView and sets its transform directly; later calls animate
	 * to the new values.
	 */
	private boolean firstResize=true;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);


		// Makes the hardware volume keys change the media stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		hideTitle();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		setContentView(R.layout.video_player);
		impl.initGlobal();

		findViewById(R.id.video_root).setBackgroundColor(0xff000000);
		// While the animation from the extras still runs, the root starts transparent and the
		// landscape request waits for the rest of it. Otherwise landscape is requested at once.
		if(Build.VERSION.SDK_INT>=11 && getIntent().hasExtra("anim_start_time")){
			final long st=getIntent().getLongExtra("anim_start_time", 0);
			final int d=getIntent().getIntExtra("anim_duration", 0);
			if(System.currentTimeMillis()-st<d) {
				findViewById(R.id.video_root).setAlpha(0f);

				findViewById(R.id.video_root).postDelayed(new Runnable() {
					public void run() {

						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						findViewById(R.id.video_root).setAlpha(1f);
					}
				}, d - (System.currentTimeMillis() - st));
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// Turns off the window transition for this launch.
			overridePendingTransition(0, 0);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// An encoded image passed in the extras is shown as a black-backed placeholder; inserting
		// it at index 0 keeps it under the other children until onPlayerReady removes it.
		if(getIntent().hasExtra("thumb")){
			thumb=new ImageView(this);
			Rect r=new Rect();
			getWindow().getDecorView().getGlobalVisibleRect(r);
			thumb.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumb.setBackgroundColor(0xff000000);
			byte[] d=getIntent().getByteArrayExtra("thumb");
			thumb.setImageBitmap(BitmapFactory.decodeByteArray(d, 0, d.length));
			((ViewGroup)findViewById(R.id.video_root)).addView(thumb, 0);
			if(Build.VERSION.SDK_INT>=5)
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		Global.setFontOnAll(findViewById(R.id.video_root));
		progress=(ProgressBar)findViewById(R.id.video_progress);
		seekBar=(SeekBar)findViewById(R.id.video_seekbar);
		file=(VideoFile)getIntent().getParcelableExtra("file");
		animBottomHide=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		animBottomHide.setDuration(300);
		animTopHide=AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
		animTopHide.setDuration(300);
		animBottomShow=AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		animBottomShow.setDuration(300);
		animTopShow=AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
		animTopShow.setDuration(300);

		seekBar.setOnSeekBarChangeListener(this);
		// Play/pause toggle. When the seek bar sits at its maximum, playback is rewound to 0
		// first, so pressing play after the end starts over; any end menu is detached before
		// toggling.
		findViewById(R.id.video_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(player!=null && ready){
					hideUI(5000);
					if(seekBar.getProgress()==seekBar.getMax()){
						seekBar.setProgress(0);
						player.seek(0);
					}
					if(endMenu!=null && endMenu.getParent()!=null)
						((ViewGroup)endMenu.getParent()).removeView(endMenu);
					if(playing){
						player.pause();
						((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
					}else{
						player.play();
						((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
					}
					playing=!playing;
				}
			}
		});
		// A tap on the video area toggles the bars, but only once the player is ready.
		findViewById(R.id.video_click).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(ready){
					if(uiVisible)
						hideUI();
					else
						showUI();
				}
			}
		});
		// Flips between fit and fill and re-runs resize; the bars are scheduled to hide after 5
		// seconds.
		findViewById(R.id.video_resize).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(ready){
					hideUI(5000);
					fillScreen=!fillScreen;
					resize();
				}
			}
		});
		((TextView)findViewById(R.id.video_title)).setText(file.title);
		((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));

		// A direct or external URL means the intent's file can be played at once. Otherwise the
		// full record is fetched by owner and id before anything starts.
		if(file.url240!=null || file.urlExternal!=null){
			loadExtInfo();
			startFile();
		}else{
			// The bars are hidden with uiVisible set false, so the showUI call in the success path
			// slides them back in.
			findViewById(R.id.video_bottombar).setVisibility(View.GONE);
			findViewById(R.id.video_title_wrap).setVisibility(View.GONE);
			uiVisible=false;
			// On success the fetched file replaces the field and the labels and seek range are
			// refreshed before startFile runs.
			new VideoGetById(file.oid, file.vid, file.accessKey).setCallback(new VideoGetById.Callback(){
				public void success(VideoFile video) {
					file=video;
					((TextView)findViewById(R.id.video_title)).setText(file.title);
					((TextView)findViewById(R.id.video_time2)).setText(String.format("%d:%02d", file.duration/60, file.duration%60));
					seekBar.setMax(file.duration);
					startFile();
					showUI();
					// Cancels the 5-second hide that showUI just scheduled, so the bars stay up
					// until onPlayerReady schedules its own hide.
					cancelHideUI();
					loadExtInfo();
				}
				public void fail(int ecode, String emsg) {
					// A failed lookup is reported as a network error; that dialog closes the
					// activity.
					onError(-1);
				}
			}).exec(this);
		}
		// The seek bar counts whole seconds, matching the seconds passed to
		// onUpdatePlaybackPosition; a duration of 125 also shows as "2:05" in the label above.
		seekBar.setMax(file.duration);
		((ProgressBar)findViewById(R.id.video_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_light));


		// The screen-bright wake lock is held for the whole life of the activity and released in
		// onDestroy.
		wakelock=((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VkVideoPlayer");
		wakelock.acquire();
		// Ask the music player to pause while a video is playing
		Intent intent=new Intent("com.syvitix.android.PLAYER_CONTROL");
		intent.putExtra("action", 7);
		sendBroadcast(intent);

		// The visibility listener is installed from a posted runnable, so it is registered after
		// onCreate has returned.
		if(Integer.parseInt(Build.VERSION.SDK)>=11){
			findViewById(R.id.video_root).post(new Runnable() {
				public void run() {
					findViewById(R.id.video_root).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						public void onSystemUiVisibilityChange(int visibility) {
							// The value is stored for resize. On API 14 and up the visible area
							// can change with it, so resize runs again. A reported 0 that this
							// activity did not cause brings the bars back.
							uiVisibility=visibility;
							Log.i("vk", "onSystemUiVisibilityChange "+visibility);
							if(Integer.parseInt(Build.VERSION.SDK)>=14)
								resize();
							if(ignoreNextVisibilityChange)
								ignoreNextVisibilityChange=false;
							else{
								if(visibility==0)
									showUI();
							}
						}
					});
				}
			});
		}

		// Call-state changes pause and resume playback through CallStateReceiver; onDestroy
		// unregisters it with LISTEN_NONE.
		TelephonyManager telManager=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);

		// The end menu is inflated once, attached to the root on completion and detached again by
		// play or replay.
		endMenu=View.inflate(this, R.layout.video_end_menu, null);
		// Replay clears completed and the placeholder, rewinds if at the end, and starts playing.
		endMenu.findViewById(R.id.vbtn_replay).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				completed=false;
				if(thumb!=null && thumb.getParent()!=null)
					((ViewGroup)thumb.getParent()).removeView(thumb);
				if(player!=null && ready){
					hideUI(5000);
					if(seekBar.getProgress()==seekBar.getMax()){
						seekBar.setProgress(0);
						player.seek(0);
					}
					if(endMenu!=null && endMenu.getParent()!=null)
						((ViewGroup)endMenu.getParent()).removeView(endMenu);
					// After a pause that followed completion, the SurfaceView is replaced at index
					// 1 and a new PlayerWrapper is built on it. The data source is read from the
					// old wrapper before that wrapper is released.
					if(needRestartPlayer && player.isHardwareAccelerated()){
						((ViewGroup)surface.getParent()).removeView(surface);
						surface=new SurfaceView(NewVideoPlayerActivity.this);
						surface.setBackgroundColor(0xff000000);
						surface.setZOrderMediaOverlay(true);
						((ViewGroup)findViewById(R.id.video_root)).addView(surface, 1);
						player.stopAndRelease();
						final String ds=player.getDataSource();
						player=new PlayerWrapper(NewVideoPlayerActivity.this, surface.getHolder());
						player.setListener(NewVideoPlayerActivity.this);
						player.init(ds);
					}
					needRestartPlayer=false;
					player.play();
					((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
					playing=true;
				}
			}
		});
		// Builds a NewsEntry from the video's fields, including the owner name and photo filled in
		// by loadExtInfo, and opens it in PostViewActivity.
		endMenu.findViewById(R.id.vbtn_comment).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				NewsEntry e=new NewsEntry();
				e.attachments.add(new VideoAttachment(file));
				e.text=file.descr;
				e.time_l=file.date;
				e.time=Global.langDate(getResources(), e.time_l);
				e.postID=file.vid;
				e.userID=e.ownerID=file.oid;
				e.type=2;
				e.flags|=2;
				Log.d("vk", "name "+file.ownerName+" photo "+file.ownerPhoto);
				e.userName=file.ownerName;
				e.userPhotoURL=file.ownerPhoto;
				Intent intent=new Intent(NewVideoPlayerActivity.this, PostViewActivity.class);
				intent.putExtra("entry", (Parcelable)e);
				startActivity(intent);
			}
		});
		// Updates the label and icon before the request returns, and canLike blocks further taps
		// until the callback arrives.
		endMenu.findViewById(R.id.vbtn_like).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				if(canLike){
					canLike=false;
					int likes=numLikes;
					if(isLiked)
						likes--;
					else
						likes++;
					(((TextView)endMenu.findViewById(R.id.vbtn_like_text))).setText(getResources().getString(R.string.like)+(numLikes>0 ? (" ("+likes+")") : ""));
					((ImageView)endMenu.findViewById(R.id.vbtn_like_icon)).setImageResource(isLiked ? R.drawable.ic_video_like : R.drawable.ic_video_liked);
					// On success the liked state flips and the server's count is stored in
					// numLikes.
					new WallLike(!isLiked, file.oid, file.vid, false, 2).setCallback(new WallLike.Callback(){
						public void success(int likes, int retweets, int postID) {
							isLiked=!isLiked;
							canLike=true;
							numLikes=likes;

							(((TextView)endMenu.findViewById(R.id.vbtn_like_text))).setText(getResources().getString(R.string.like)+(numLikes>0 ? (" ("+likes+")") : ""));
						}

						// On failure the icon is redrawn from the unchanged isLiked, and the label
						// is redrawn from numLikes.
						public void fail(int ecode, String emsg) {
							canLike=true;
							int likes=numLikes;
							if(isLiked)
								likes++;
							else
								likes--;
							(((TextView)endMenu.findViewById(R.id.vbtn_like_text))).setText(getResources().getString(R.string.like)+(numLikes>0 ? (" ("+numLikes+")") : ""));
							((ImageView)endMenu.findViewById(R.id.vbtn_like_icon)).setImageResource(isLiked ? R.drawable.ic_video_liked : R.drawable.ic_video_like);
						}
					}).exec(NewVideoPlayerActivity.this);
				}
			}
		});

		// Tapping the title bar closes the player.
		findViewById(R.id.video_title_wrap).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Fills in the owner name and photo used by the comment button, and the counts and liked state
	 * shown in the end menu. A failure is ignored, which leaves the counts at zero and the liked
	 * state false.
	 */
	private void loadExtInfo(){
		new VideoGetInfo2(file).setCallback(new VideoGetInfo2.Callback(){
			public void success(int _numLikes, boolean _isLiked, int _numComments, String aName, String aPhoto) {
				Log.d("vk", aName+" "+aPhoto);
				file.ownerName=aName;
				file.ownerPhoto=aPhoto;
				numLikes=_numLikes;
				numComments=_numComments;
				isLiked=_isLiked;
			}

			public void fail(int i, String s) {
			}
		}).exec();
	}

	/**
	 * Chooses how to play. With no 240, 360 or 480 stream, a YouTube URL goes to openYoutubeApp,
	 * any other external URL goes to a plain view intent, and no URL at all closes the activity;
	 * both intents come back through onActivityResult, which finishes.
	 */
	private void startFile(){
		if(file.url240==null && file.url360==null && file.url480==null){
			if(file.urlExternal!=null && file.urlExternal.startsWith("http://www.youtube.com/")){
				openYoutubeApp(file.urlExternal);
			}else if(file.urlExternal==null){
				finish();
			}else{
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(file.urlExternal));
				startActivityForResult(intent, 100500);
			}
		}else{
			// Below API 5 no player is created and the OS error dialog is shown instead.
			if(Integer.parseInt(Build.VERSION.SDK)<5){
				onError(0);
			}else{
				// The dialog shows a label for each available quality, and the chosen entry maps to
				// its URL field. The 240 entry is always counted.
				String[] q={"240", "360", "480", "720 (HD)"};
				int n=1;
				if(file.url360!=null) n++;
				if(file.url480!=null) n++;
				if(file.url720!=null) n++;
				// With only the 240 stream, or below API 8, the 240 URL is played without asking.
				if(n>1 && Integer.parseInt(Build.VERSION.SDK)>=8){
					String[] items=new String[n];
					final int[] idx=new int[n];
					// Only qualities with a URL are listed, and idx maps each row back to its
					// slot. For example, with 360 missing but 480 and 720 present, n=3, items is
					// {"240","480","720 (HD)"} and idx is {0,2,3}, so tapping row 1 selects
					// url480.
					for(int k=0, j=0; k<q.length; k++){
						if(k==0 || (k==1 && file.url360!=null) || (k==2 && file.url480!=null) || (k==3 && file.url720!=null)){
							items[j]=q[k];
							idx[j++]=k;
						}
					}
					new AlertDialog.Builder(this)
							.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									String url=file.url240;
									switch(idx[i]){
										case 0:
											url=file.url240;
											break;
										case 1:
											url=file.url360;
											break;
										case 2:
											url=file.url480;
											break;
										case 3:
											url=file.url720;
											break;
									}
									initPlayer(url);
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialogInterface) {
									finish();
								}
							})
							.setTitle(R.string.video_select_quality)
							.show();
				}else{
					initPlayer(file.url240);
				}
			}
		}
	}

	/**
	 * Creates the view the video draws on and a PlayerWrapper bound to it, then starts loading the
	 * URL; the listener callbacks below report readiness, progress and errors.
	 */
	public void initPlayer(String url){

		// From API 16, and for URLs not ending in ".flv", a TextureView is used; otherwise a
		// SurfaceView is used.
		if(Build.VERSION.SDK_INT>=16 && !url.endsWith(".flv")){
			texView=new TextureView(this);
			texView.setScaleX(1.000001f);
			((ViewGroup)findViewById(R.id.video_root)).addView(texView, 0);
			player=new PlayerWrapper(this, texView);
			player.init(url);
			player.setListener(this);
		}else{
			// Starts the clock that onPlayerReady logs as time to ready.
			t=System.currentTimeMillis();


			surface=new SurfaceView(this);
			// Puts this surface in the media-overlay layer, above ordinary surfaces such as the
			// black background added below it.
			surface.setZOrderMediaOverlay(true);


			((ViewGroup)findViewById(R.id.video_root)).addView(surface, 0);
			if(Build.VERSION.SDK_INT>=11 && !url.endsWith(".flv")){
				// Black background surface behind the video surface
				SurfaceView bg=new SurfaceView(this);
				// Both callbacks lock the canvas and fill it black, once for the full display size
				// on creation and again for the new size on each change.
				bg.getHolder().addCallback(new SurfaceHolder.Callback(){
					public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}

					public void surfaceCreated(SurfaceHolder surfaceHolder) {
						Canvas c=surfaceHolder.lockCanvas();
						Paint paint=new Paint();
						paint.setColor(0xff000000);
						c.drawRect(new Rect(0, 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels), paint);
						surfaceHolder.unlockCanvasAndPost(c);
					}

					public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {
						Canvas c=surfaceHolder.lockCanvas();
						Paint paint=new Paint();
						paint.setColor(0xff000000);
						c.drawRect(new Rect(0, 0, width, height), paint);
						surfaceHolder.unlockCanvasAndPost(c);
					}
				});
				((ViewGroup)findViewById(R.id.video_root)).addView(bg, 0);
			}
			player=new PlayerWrapper(this, surface.getHolder());
			player.init(url);
			player.setListener(this);

		}
	}

	long t=System.currentTimeMillis();
	/**
	 * Stores the video size, then on the UI thread drops the placeholder, sizes the view, hides
	 * the spinner, starts playback and shows the bars, which hide again after 3 seconds.
	 */
	public void onPlayerReady(final int w, final int h) {
		width=w;
		height=h;
		runOnUiThread(new Runnable(){
			public void run() {
				if(thumb!=null && thumb.getParent()!=null)
					((ViewGroup)thumb.getParent()).removeView(thumb);
				Log.i("vk", "VIDEO SIZE = "+width+"x"+height);
				resize();
				findViewById(R.id.video_progress_wrap).setVisibility(View.GONE);
				player.play();
				Log.i("vk", "t = "+(System.currentTimeMillis()-t));
				((ImageView)findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_pause);
				showUI();
				hideUI(3000);
				playing=true;
			}
		});
		// This runs on the calling thread right after the UI work is posted, so it does not wait
		// for that runnable to run.
		ready=true;
	}

	@SuppressLint("NewApi")
	public void resize(){
		if(texView !=null){
			int visibleW=getResources().getDisplayMetrics().widthPixels;
			int visibleH=getResources().getDisplayMetrics().heightPixels;
			int realScrW, realScrH;
			// The physical screen size can be larger than the visible area reported by display
			// metrics. It comes from getRealSize on API 17 and up, otherwise from the raw width
			// and height getters looked up by reflection, and falls back to the visible size if
			// that lookup throws.
			if(Build.VERSION.SDK_INT>=17){
				Point size=new Point();
				WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
				wm.getDefaultDisplay().getRealSize(size);
				realScrW=size.x;
				realScrH=size.y;
			}else{
				try{
					WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
					Method mGetRawW=Display.class.getMethod("getRawWidth");
					Method mGetRawH=Display.class.getMethod("getRawHeight");
					realScrW=(Integer)mGetRawW.invoke(wm.getDefaultDisplay());
					realScrH=(Integer)mGetRawH.invoke(wm.getDefaultDisplay());
				}catch(Exception e){
					realScrW=visibleW;
					realScrH=visibleH;
				}
			}

			// Only the first call sets the layout size; later calls change only scale and
			// translation, which avoids a new layout pass.
			if(firstResize){
				texView.setLayoutParams(new FrameLayout.LayoutParams(realScrW, realScrH));
			}

			float scaleX=1, scaleY=1, transX=0, transY=0;

			// For example, with a 1280x720 screen (ratio 1.78) and a 640x480 video (1.33), fit
			// takes the else branch: k=720/480=1.5, w=960, scaleX=960/1280=0.75. Fill takes the
			// first branch: k=1280/640=2, h=960, scaleY=960/720≈1.33.
			float sratio=(float)visibleW/visibleH;
			float vratio=(float)width/height;
			if(fillScreen ? !(vratio>sratio) : !(vratio<sratio)){
				float k=(float)realScrW/width;
				float h=height*k;
				scaleY=h/realScrH;
			}else{
				float k=(float)realScrH/height;
				float w=width*k;
				scaleX=w/realScrW;
			}
			// When the visible area is smaller than the physical screen, the view is shifted back
			// by half the difference. With a real width of 1280 and a visible width of 1184,
			// transX=-(96)/2=-48; the subtraction and halving are done in int before conversion to
			// float.
			if(uiVisibility==0 || (firstResize && (realScrW!=visibleW || realScrH!=visibleH))){
				transX=-(realScrW-visibleW)/2;
				transY=-(realScrH-visibleH)/2;
			}
			Log.i("vk", "Video scale: "+scaleX+", "+scaleY);
			if(firstResize){
				texView.setTranslationX(transX);
				texView.setTranslationY(transY);
				texView.setScaleX(scaleX);
				texView.setScaleY(scaleY);

				firstResize=false;
			}else{
 				// Later resizes animate scale, and translation where needed, over 300 ms with
 				// deceleration.
 				ObjectAnimator animX=ObjectAnimator.ofFloat(texView, "scaleX", scaleX);
			   	ObjectAnimator animY=ObjectAnimator.ofFloat(texView, "scaleY", scaleY);
			   	AnimatorSet set=new AnimatorSet();
			   	AnimatorSet.Builder bldr=set.play(animX).with(animY);
			    if(transX!=0){
			    	ObjectAnimator animTX=ObjectAnimator.ofFloat(texView, "translationX", transX);
			    	bldr.with(animTX);
			    }
			    // A translation that is no longer needed is animated back to 0, because a zero
			    // target adds no translation animator above.
			    if(texView.getTranslationX()!=0 && transX==0){
			    	ObjectAnimator animTX=ObjectAnimator.ofFloat(texView, "translationX", 0);
			    	bldr.with(animTX);
			    }
			    if(transY!=0){
			    	ObjectAnimator animTY=ObjectAnimator.ofFloat(texView, "translationY", transY);
			    	bldr.with(animTY);
			    }
			    if(texView.getTranslationY()!=0 && transY==0){
			    	ObjectAnimator animTY=ObjectAnimator.ofFloat(texView, "translationY", 0);
			    	bldr.with(animTY);
			    }
			    set.setDuration(300);
			    set.setInterpolator(new DecelerateInterpolator());
			    set.start();
			}

		}
		if(surface!=null){
			int scrW=findViewById(R.id.video_root).getWidth();
			int scrH=findViewById(R.id.video_root).getHeight();
			float sratio=(float)scrW/scrH;
			float vratio=(float)width/height;
			// Same fit/fill test on the root view's size. For a 1280x720 root and a 640x480 video
			// in fit mode, k=1.5 and the surface becomes 960x720, centred.
			if(fillScreen ? !(vratio>sratio) : !(vratio<sratio)){
				float k=(float)scrW/width;
				int h=(int)(height*k);
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(scrW, (int)(height*k));
				lp.gravity= Gravity.CENTER;
				surface.setLayoutParams(lp);
			}else{
				float k=(float)scrH/height;
				int w=(int)(width*k);
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams((int)(width*k), scrH);
				lp.gravity= Gravity.CENTER;
				surface.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Called with whole seconds; for example, 75 shows as "1:15". The bar is not moved while the
	 * user is dragging it.
	 */
	public void onUpdatePlaybackPosition(final int sec) {
		runOnUiThread(new Runnable(){
			public void run() {
				if(!seeking)
					seekBar.setProgress(sec);
				((TextView)findViewById(R.id.video_time1)).setText(String.format("%d:%02d", sec/60, sec%60));
			}
		});
	}

	/**
	 * If the YouTube app can handle the URL, the intent is pinned to that activity; otherwise it
	 * stays implicit. The result returns through onActivityResult.
	 */
	private void openYoutubeApp(String url){
		Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		List<ResolveInfo> info=getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo ri:info)
		if(ri.activityInfo.packageName.equals("com.google.android.youtube")){
			intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
			break;
		}
		startActivityForResult(intent, 100500);
		if(Build.VERSION.SDK_INT>=5)
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Any result from the external viewer, whatever its code, ends this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		finish();
	}

	/**
	 * Releases the wake lock and the player, lets the music player resume, stops listening for
	 * calls, and schedules System.exit to end the process 200 ms later on a Timer thread.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		wakelock.release();
		if(player!=null)
			player.stopAndRelease();
		// Let the music player resume
		Intent intent=new Intent("com.syvitix.android.PLAYER_CONTROL");
		intent.putExtra("action", 8);
		sendBroadcast(intent);
		Timer timer=new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				System.exit(0);
			}
		}, 200);
		TelephonyManager telManager=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
	}

	public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

	}
	/**
	 * Dragging stops auto-hide and position updates; on release the player seeks to the bar's
	 * position in seconds and the bars hide 5 seconds later.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(ready){
			seeking=true;
			cancelHideUI();
		}
	}
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(ready){
			seeking=false;
			player.seek(seekBar.getProgress());
			hideUI(5000);
		}
	}

	/**
	 * Marks completion, then on the UI thread shows the bars without auto-hide, puts the
	 * placeholder back at index 2, and fades in the end menu with the comment and like counts
	 * loaded by loadExtInfo.
	 */
	public void onPlaybackCompleted() {
		playing=false;
		completed=true;
		runOnUiThread(new Runnable() {
			public void run() {
				((ImageView) findViewById(R.id.video_btn)).setImageResource(R.drawable.ic_video_play);
				showUI();
				cancelHideUI();

				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity=Gravity.CENTER;
				endMenu.setLayoutParams(lp);

				if(thumb!=null){
					if(thumb.getParent()!=null)
						((ViewGroup) thumb.getParent()).removeView(thumb);
					((ViewGroup) findViewById(R.id.video_root)).addView(thumb, 2);
				}


				((ViewGroup)findViewById(R.id.video_root)).addView(endMenu);
				AlphaAnimation aa=new AlphaAnimation(0, 1);
				aa.setDuration(350);
				endMenu.startAnimation(aa);

				(((TextView) endMenu.findViewById(R.id.vbtn_comment_text))).setText(getResources().getString(R.string.comments) + (numComments > 0 ? (" (" + numComments + ")") : ""));
				(((TextView) endMenu.findViewById(R.id.vbtn_like_text))).setText(getResources().getString(R.string.like) + (numLikes > 0 ? (" (" + numLikes + ")") : ""));
				((ImageView) endMenu.findViewById(R.id.vbtn_like_icon)).setImageResource(isLiked ? R.drawable.ic_video_liked : R.drawable.ic_video_like);
			}
		});
	}

	/**
	 * -1 shows the network message, 0 the OS message and 1 the decode message; any other code
	 * shows no dialog. Both the OK button and cancelling close the activity.
	 */
	public void onError(final int errCode) {
		runOnUiThread(new Runnable(){
			public void run() {
				int stringR=-1;
				switch(errCode){
					case -1:
						stringR=R.string.video_err_network;
						break;
					case 0:
						stringR=R.string.video_err_os;
						break;
					case 1:
						stringR=R.string.video_err_decode;
						break;
				}
				if(stringR!=-1){
					new AlertDialog.Builder(NewVideoPlayerActivity.this)
							.setTitle(R.string.error)
							.setMessage(stringR)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialogInterface) {
									finish();
								}
							})
							.show();
				}
			}
		});
	}

	/**
	 * Converts a buffered percentage into seconds on the seek bar; for example, 50% of a
	 * 200-second video gives 100.
	 */
	public void onUpdateBuffered(int percent) {
		seekBar.setSecondaryProgress((int)(percent/100f*file.duration));
	}

	/**
	 * Cancels any pending auto-hide and, if the bars are shown, slides them out. The 300 ms delay
	 * matches the animation length, after which the bars become INVISIBLE.
	 */
	private void hideUI(){
		if(timer!=null)
			timer.cancel();
		timer=null;
		if(uiVisible){
			uiVisible=false;
			findViewById(R.id.video_bottombar).startAnimation(animBottomHide);
			findViewById(R.id.video_title_wrap).startAnimation(animTopHide);
			findViewById(R.id.video_root).postDelayed(new Runnable() {
				public void run() {
					findViewById(R.id.video_bottombar).setVisibility(View.INVISIBLE);
					findViewById(R.id.video_title_wrap).setVisibility(View.INVISIBLE);
				}
			}, 300);
			// On API 14 and up, after the slide, the system UI visibility is changed through
			// reflection and resize runs again because the visible area changes. The flag set
			// first makes the listener ignore the echo of this change.
			if(Integer.parseInt(Build.VERSION.SDK)>=14){
				findViewById(R.id.video_root).postDelayed(new Runnable() {
					public void run() {
						ignoreNextVisibilityChange = true;
						try {
							View.class.getMethod("setSystemUiVisibility", int.class).invoke(findViewById(R.id.video_root), 2);
						} catch (Exception e) {}
						resize();
					}
				}, 300);
			}else if(Integer.parseInt(Build.VERSION.SDK)>=11){
					ignoreNextVisibilityChange=false;
					try{
						View.class.getMethod("setSystemUiVisibility", int.class).invoke(findViewById(R.id.video_root), 1);
					}catch(Exception x){}
				}

		}
	}
	/**
	 * The timer task runs on a background thread, so hideUI is posted back to the UI thread. Any
	 * earlier pending hide is cancelled first.
	 */
	private void hideUI(int delay){
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new TimerTask(){
			public void run(){
				runOnUiThread(new Runnable() {
					public void run() {
						hideUI();
					}
				});
			}
		}, delay);
	}
	private void cancelHideUI(){
		if(timer!=null)
			timer.cancel();
		timer=null;
	}
	/**
	 * Slides the bars in, restores system UI visibility on API 11 and up while flagging that
	 * change as self-caused, and schedules a hide after 5 seconds.
	 */
	private void showUI(){
		if(!uiVisible){
			uiVisible=true;
			findViewById(R.id.video_bottombar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_title_wrap).setVisibility(View.VISIBLE);
			findViewById(R.id.video_bottombar).startAnimation(animBottomShow);
			findViewById(R.id.video_title_wrap).startAnimation(animTopShow);
			if(Integer.parseInt(Build.VERSION.SDK)>=11){
				ignoreNextVisibilityChange=true;
				try{
					View.class.getMethod("setSystemUiVisibility", int.class).invoke(findViewById(R.id.video_root), 0);
				}catch(Exception x){}
			}
			hideUI(5000);
		}
	}

	/**
	 * Centre and space act as the play button. Right and left seek 5 seconds, clamped to [0, max];
	 * for example, progress 198 with max 200 seeks to 200. The arrow keys then fall through to the
	 * default handling.
	 */
	public boolean onKeyDown(int code, KeyEvent ev) {
		if(code==KeyEvent.KEYCODE_DPAD_CENTER || code==KeyEvent.KEYCODE_SPACE){
			showUI();
			findViewById(R.id.video_btn).performClick();
			return true;
		}
		if(code==KeyEvent.KEYCODE_DPAD_RIGHT && player!=null){
			cancelHideUI();
			showUI();
			player.seek(Math.min(seekBar.getProgress()+5, seekBar.getMax()));
			seekBar.setProgress(Math.min(seekBar.getProgress()+5, seekBar.getMax()));
		}
		if(code==KeyEvent.KEYCODE_DPAD_LEFT && player!=null){
			cancelHideUI();
			showUI();
			player.seek(Math.max(seekBar.getProgress()-5, 0));
			seekBar.setProgress(Math.max(seekBar.getProgress()-5, 0));
		}
		return super.onKeyDown(code, ev);
	}

	/**
	 * Leaving the activity after playback has ended marks the player for rebuilding on replay.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if(completed)
			needRestartPlayer=true;
	}

	/**
	 * Shows the spinner overlay while playback waits for data; onPlaybackResumed hides it again.
	 */
	public void onEndOfBuffer() {
		runOnUiThread(new Runnable(){
			public void run() {
				findViewById(R.id.video_progress_wrap).setVisibility(View.VISIBLE);
			}
		});
	}

	public void onPlaybackResumed() {
		runOnUiThread(new Runnable(){
			public void run() {
				findViewById(R.id.video_progress_wrap).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Pauses when a call starts ringing or goes off-hook during playback, and resumes when the
	 * call returns to idle. It does not change playing or the button icon.
	 */
	private class CallStateReceiver extends PhoneStateListener{
		public void onCallStateChanged(int state, String incomingNumber){
			Log.i("vk", "call state is "+state+"; "+playing);
			if(!pausedByCall && state!=TelephonyManager.CALL_STATE_IDLE && playing){
				pausedByCall=true;
				player.pause();
			}
			if(pausedByCall && state==TelephonyManager.CALL_STATE_IDLE){
				pausedByCall=false;
				player.play();
			}
		}
	}
}
