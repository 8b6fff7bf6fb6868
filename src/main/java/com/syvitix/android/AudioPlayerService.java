/*
 * Runs background audio playback as an Android service that takes commands both as start intents
 * and as in-process broadcasts, resolves a track's stream URL through an API request when needed,
 * and feeds one MediaPlayer from the on-disk cache, a loopback proxy or the remote URL. Playback
 * state fans out to a registered player view, attach views, static callback lists, an audio-list
 * broadcast, the foreground notification, the home-screen widget and a remote-control client. A
 * 200 ms timer pushes play progress while a view or progress callback exists. Audio focus, phone
 * calls and headset unplugging pause and resume playback through the pausedBySystem and
 * pausedByCall flags. Playlist navigation walks either the given order or a shuffled copy,
 * wrapping at both ends.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.APIRequest.APIHandler;
import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.media.RemoteControlClientCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

public class AudioPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
	
	/**
	 * The single MediaPlayer, replaced for every track by doStartPlayer; null before the first
	 * track and after removeCurrentFile empties the list or onDestroy runs.
	 */
	private MediaPlayer player=null;
	private Timer timer=null;
	/**
	 * Last buffering percentage (0–100) from onBufferingUpdate; multiplied by 10 wherever it feeds
	 * the 0–1000 scale of views and callbacks.
	 */
	private int nBuffered=0;
	private AudioFile currentFile=null;
	/**
	 * Null while a single file plays; nextTrack and prevTrack return at once in that case.
	 */
	private AudioFile[] currentPlaylist=null;
	/**
	 * Shuffled copy of currentPlaylist, indexed with the same playlistPosition while random is on.
	 */
	private AudioFile[] randomPlaylist=null;
	private int playlistPosition=-1;
	/**
	 * True from playNewFile until onPrepared or playbackStartFailed; while set, togglePlayPause
	 * only flips pauseAfterInit and isPlaying reports the intended state.
	 */
	boolean initing=false;
	private Vector<AudioAttachView> attachViews=new Vector<AudioAttachView>();
	private boolean loop=false;
	private boolean random=false;
	private boolean cacheCurrent=false;
	/**
	 * Marks a pause made by focus loss or ACTION_PAUSE_IF_PLAYING, so that ACTION_PLAY_IF_PAUSED
	 * and focus gain resume only those pauses; any resume through togglePlayPause clears it.
	 */
	private boolean pausedBySystem=false;
	private boolean currentIsCached=false;
	/**
	 * Decremented on each unhandled player error and reset to 5 after a prepare; once it reaches
	 * zero, onCompletion stops advancing the playlist and restores 5.
	 */
	private int errorRetries=5;
	private AudioPlayerView view;
	private NotificationManager nm;
	private Notification notification;
	private RemoteViews notificationViews, widgetViews;
	/**
	 * Nonzero when playback came with an act_uid extra; nextTrack then asks the API for that
	 * user's current audio instead of stepping through the list.
	 */
	private int statusUserID=0;
	private boolean broadcastEnabled=false;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Set when playback resumes while the lock is still held, so one pending delayed release in
	 * broadcastPlayStateChanged is skipped.
	 */
	private boolean cancelReleaseWifiLock=false;
	private TelephonyManager telManager=null;
	private boolean pausedByCall=false;
	private CallStateReceiver callStateReceiver=new CallStateReceiver();
	/**
	 * Set in onCreate when a particular system library file exists; it changes how cached tracks
	 * reach the player in doStartPlayer.
	 */
	private boolean buggyPlayer=false;
	/**
	 * Remembered plug state, so only a plugged-to-unplugged transition pauses playback.
	 */
	private boolean headsetPlugState=false;
	private boolean haveAudioFocus=false;
	private RemoteControlClientCompat remoteControlClient;
	private AudioManager.OnAudioFocusChangeListener audioFocusListener;
	
	/**
	 * Assigned in onCreate; the static progress-callback methods use it to start or stop the
	 * timer.
	 */
	public static AudioPlayerService sharedInstance;
	/**
	 * Playlist read by onStartCommand when ACTION_NEW_PLAYLIST arrives with an empty list extra.
	 */
	public static AudioFile[] listToPlay;
	
	/**
	 * 50 × 1024 × 1024 = 52,428,800 bytes; playback goes through the caching proxy only while more
	 * than this is free on external storage.
	 */
	private static final long MIN_SPACE_TO_CACHE=50L*1024L*1024L;
	/**
	 * Loopback port on which doStartPlayer addresses the proxy started in onCreate.
	 */
	private static final int PROXY_PORT=48329;
	private static final int ID_NOTIFICATION=300;
	private static PendingIntent notificationContentIntent;
	private static ArrayList<AttachViewCallback> attachCallbacks=new ArrayList<AttachViewCallback>();
	private static ArrayList<ProgressCallback> progressCallbacks=new ArrayList<ProgressCallback>();
	/**
	 * When still true at onPrepared, the prepared track is not started; togglePlayPause flips it
	 * while initing.
	 */
	private static boolean pauseAfterInit=false;
	
	/**
	 * Values of the "action" int extra, read by both the broadcast receiver and onStartCommand.
	 */
	public static final int ACTION_NEW_FILE=1;
	public static final int ACTION_NEW_PLAYLIST=2;
	public static final int ACTION_PLAY_PAUSE=3;
	public static final int ACTION_SHOW_PLAYER=4;
	public static final int ACTION_NEXT_TRACK=5;
	public static final int ACTION_PREV_TRACK=6;
	public static final int ACTION_PAUSE_IF_PLAYING=7;
	public static final int ACTION_PLAY_IF_PAUSED=8;
	
	public static final String B_ACTION_PLAYER_CONTROL="com.syvitix.android.PLAYER_CONTROL";
	public static final String B_ACTION_UPDATE_AUDIO_LISTS="com.syvitix.android.UPDATE_AUDIO_LISTS";
	
	/**
	 * States passed to AttachViewCallback.onPlayStateChanged.
	 */
	public static final int STATE_STOPPED=0;
	public static final int STATE_PLAYING=1;
	public static final int STATE_PAUSED=2;
	public static final int STATE_INITING=3;
	
	/**
	 * Besides the shared actions, this path also handles ACTION_PAUSE_IF_PLAYING and
	 * ACTION_PLAY_IF_PAUSED, and its play/pause uses the default form that drops the notification
	 * on pause.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			if(B_ACTION_PLAYER_CONTROL.equals(intent.getAction())){
				int act=intent.getIntExtra("action", -1);
				Log.d("vk", "action="+act);
				switch(act){
				case ACTION_NEW_FILE:
					// Clearing the playlist first makes next and previous do nothing for a lone
					// file.
					currentPlaylist=null;
					statusUserID=intent.getIntExtra("act_uid", 0);
					playNewFile((AudioFile)intent.getParcelableExtra("file"));
					break;
				case ACTION_NEW_PLAYLIST:
					Parcelable[] pa=intent.getParcelableArrayExtra("list");
					AudioFile[] af=new AudioFile[pa.length];
					// The extra comes back as Parcelable[], which cannot be cast to AudioFile[],
					// so the elements are copied into a typed array.
					System.arraycopy(pa, 0, af, 0, pa.length);
					statusUserID=intent.getIntExtra("act_uid", 0);
					playNewPlaylist(af, intent.getIntExtra("position", 0));
					break;
				case ACTION_PLAY_PAUSE:
					togglePlayPause();
					break;
				case ACTION_SHOW_PLAYER:
					showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
					break;
				case ACTION_NEXT_TRACK:
					nextTrack();
					break;
				case ACTION_PREV_TRACK:
					prevTrack();
					break;
				case ACTION_PAUSE_IF_PLAYING:
					if(isPlaying()){
						// Set before toggling so a later ACTION_PLAY_IF_PAUSED recognises this
						// pause as its own.
						pausedBySystem=true;
						togglePlayPause();
					}
					break;
				case ACTION_PLAY_IF_PAUSED:
					// Pauses made by the user leave pausedBySystem false and are not resumed here.
					if(!isPlaying() && pausedBySystem)
						togglePlayPause();
					break;
				}
			}
			if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
				// The headset plug broadcast's "state" extra is 1 when plugged.
				boolean newState=intent.getIntExtra("state", 0)==1;
				// Only a transition from plugged to unplugged pauses; a broadcast reporting
				// unplugged while headsetPlugState is still false just records the state.
				if(!newState && headsetPlugState && isPlaying())
					togglePlayPause();
				headsetPlugState=newState;
			}
		}
	};
	
	/**
	 * Static so views can register before the service exists; callbacks get STATE_* changes for
	 * the current track.
	 */
	public static void addAttachViewCallback(AttachViewCallback c){
		attachCallbacks.add(c);
	}
	
	public static void removeAttachViewCallback(AttachViewCallback c){
		attachCallbacks.remove(c);
	}
	
	/**
	 * Adding a callback starts the 200 ms timer if the service exists and no timer is running.
	 */
	public static void addProgressCallback(ProgressCallback c){
		synchronized(progressCallbacks){
			progressCallbacks.add(c);
		}
		if(sharedInstance!=null)
			sharedInstance.startUpdatingProgress();
	}
	
	/**
	 * The timer is stopped only when no callbacks remain, and stopUpdatingProgress further keeps
	 * it while a player view is registered.
	 */
	public static void removeProgressCallback(ProgressCallback c){
		synchronized(progressCallbacks){
			progressCallbacks.remove(c);
		}
		if(sharedInstance!=null && progressCallbacks.size()==0){
			sharedInstance.stopUpdatingProgress();
		}
	}
	
	private void startUpdatingProgress(){
		// A timer is created only when none exists and someone listens; it fires at once and then
		// every 200 ms.
		if(timer==null && (view!=null || progressCallbacks.size()>0)){
			timer=new Timer();
			timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		}
	}
	
	private void stopUpdatingProgress(){
		// A registered player view keeps the timer alive even with no callbacks.
		if(timer!=null && view==null){
			timer.cancel();
			timer=null;
		}
	}
	
	/**
	 * oid and aid identify the track; state is one of the STATE_* values.
	 */
	public interface AttachViewCallback{
		void onPlayStateChanged(int oid, int aid, int state);
	}
	
	public interface ProgressCallback{
		void onPlayProgressChanged(int oid, int aid, int progress); // 0-1000
		void onBufferProgressChanged(int oid, int aid, int progress); // 0-1000
	}
	
	/**
	 * Returning null means the service can only be started, not bound; other code reaches it
	 * through sharedInstance.
	 */
	@Override
	public IBinder onBind(Intent arg0){
		return null;
	}
	
	/**
	 * Builds the ongoing notification, starts the cache proxy, creates the Wi-Fi lock, listens for
	 * call state and registers the control/headset receiver, in that order.
	 */
	public void onCreate(){
		sharedInstance=this;
		nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notification=new Notification(R.drawable.ic_stat_notify_play, null, 0);
		notification.flags|=Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		Intent intent=new Intent(this, getClass());
		intent.putExtra("action", ACTION_SHOW_PLAYER);
		intent.putExtra("from_notify", true);
		// Request code 0 is shared with other service PendingIntents here; they stay distinct
		// because intent matching includes the action, and this one has none while the play/pause
		// intent below uses "PlayPauseN".
		PendingIntent pintent=PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationContentIntent=pintent;
		notification.setLatestEventInfo(this, null, null, pintent);
		
		Intent playpause = new Intent(this, AudioPlayerService.class);
		playpause.setAction("PlayPauseN");
		playpause.putExtra("action", ACTION_PLAY_PAUSE);
		playpause.putExtra("from_notify", true);
		PendingIntent pendingPlaypause = PendingIntent.getService(this, 0, playpause, 0);
		// The custom layout with a play/pause button is used only on tablets at API 11 or later;
		// elsewhere notificationViews stays null and the standard text set by setLatestEventInfo
		// is shown.
		if(Global.isTablet && Integer.parseInt(Build.VERSION.SDK)>=11){
			notificationViews = new RemoteViews(getPackageName(), R.layout.audio_notification);
			notificationViews.setOnClickPendingIntent(R.id.anotify_button, pendingPlaypause);
			notification.contentView = notificationViews;
		}
		
		// The proxy must be listening before doStartPlayer points the player at a loopback URL.
		AudioCache.Proxy proxy=new AudioCache.Proxy(getApplicationContext());
		proxy.start();
		if(wifiLock==null)
			wifiLock=((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock("vk_audio_streaming_player");
		if(telManager==null){
			telManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			// The listener pauses on ringing or an active call and resumes when the line returns
			// to idle.
			telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		}
		IntentFilter f=new IntentFilter();
		f.addAction(B_ACTION_PLAYER_CONTROL);
		f.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(receiver, f);
		
		try{
			// Any failure while checking leaves buggyPlayer false.
			buggyPlayer=new File("/system/lib/libCedarX.so").exists();
			if(buggyPlayer)
				Log.w("vk", "Found CedarX, enabling workaround!");
		}catch(Throwable x){}
		
	}
	
	/**
	 * Older entry point; forwards to onStartCommand.
	 */
	public void onStart(Intent intent, int startId){
        onStartCommand(intent, 0, startId);
	}
	
	/**
	 * Returns START_NOT_STICKY, so the system does not restart the service after killing it;
	 * unlike the receiver, play/pause here keeps the notification when the request came from it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId){
		int act=intent.getIntExtra("action", -1);
		Log.d("vk", "action="+act);
		switch(act){
		case ACTION_NEW_FILE:
			currentPlaylist=null;
			statusUserID=intent.getIntExtra("act_uid", 0);
			playNewFile((AudioFile)intent.getParcelableExtra("file"));
			break;
		case ACTION_NEW_PLAYLIST:
			Parcelable[] pa=intent.getParcelableArrayExtra("list");
			statusUserID=intent.getIntExtra("act_uid", 0);
			// An empty list extra means the caller placed the list in the static listToPlay
			// instead.
			if(pa.length==0){
				playNewPlaylist(listToPlay, intent.getIntExtra("position", 0));
				break;
			}
			AudioFile[] af=new AudioFile[pa.length];
			System.arraycopy(pa, 0, af, 0, pa.length);
			playNewPlaylist(af, intent.getIntExtra("position", 0));
			break;
		case ACTION_PLAY_PAUSE:
			// From the notification button, cancelNotify is false, so pausing keeps the
			// notification with a play icon; from elsewhere pausing removes it.
			togglePlayPause(!intent.hasExtra("from_notify"));
			break;
		case ACTION_SHOW_PLAYER:
			showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
			break;
		case ACTION_NEXT_TRACK:
			nextTrack();
			break;
		case ACTION_PREV_TRACK:
			prevTrack();
			break;
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Ends cache playback of the previous track, registers remote control, schedules a delayed
	 * status update, resets the view, marks initing, updates the notification and callbacks, then
	 * resolves the URL and starts the player on a background thread.
	 */
	private void playNewFile(AudioFile f){
		Log.d("vk", "New file "+f);
		if(f==null)
			return;
		if(currentFile!=null){
			AudioCache.endPlayback(currentFile.oid, currentFile.aid);
			// The outgoing track is reported as paused before currentFile changes.
			broadcastPlayStateChanged(false);
		}
		currentFile=f;
		
		registerRemoteControl();
		
		// Set the track as status if it is still playing after a short delay
		final AudioFile f1=f;
		// After 2000 ms the ids are compared with currentFile, so skipping quickly past a track
		// does not set it as status.
		Thread t=new Thread(new Runnable(){
			public void run(){
				try{
					Thread.sleep(2000);
				}catch(Exception x){
				}
				if(currentFile!=null && f1.oid==currentFile.oid && f1.aid==currentFile.aid)
					new APIRequest("status.set").param("audio", f1.oid+"_"+f1.aid).handler(new APIHandler(){
						public void success(JSONObject r){
							broadcastEnabled=true;
							if(view!=null)
								view.enableBroadcast(true);
						}
						public void fail(int ecode, String emsg){
							// Only error code 221 switches the broadcast toggle off; other
							// failures leave it as it was.
							if(ecode==221){
								broadcastEnabled=false;
								if(view!=null)
									view.enableBroadcast(false);
							}
						}
					}).exec();
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		// Attach views belong to the previous track, so they are dropped.
		attachViews.clear();
		if(view!=null)
			view.post(new Runnable(){
				public void run(){
					try{
						view.setProgress(0, "0:00");
						view.setBuffered(0);
						view.displayInfo(f1);
						// Shows a 1-based position: index 4 in a 10-track list displays 5 of 10.
						if(currentPlaylist!=null)
							view.setNumber(playlistPosition+1, currentPlaylist.length);
					}catch(Exception x){
					}
				}
			});
		// Set before the loader thread starts, so a play/pause during URL resolution goes into
		// pauseAfterInit.
		initing=true;
		if(AudioListActivity.lastInstance!=null)
			AudioListActivity.lastInstance.updateList();
		if(notificationViews!=null){
			notificationViews.setTextViewText(R.id.anotify_artist, f.artist);
			notificationViews.setTextViewText(R.id.anotify_title, f.title);
		}else{
			notification.setLatestEventInfo(this, f.artist, f.title, notificationContentIntent);
		}
		// Posts the notification under ID 300 and keeps the service in the foreground during
		// playback.
		startForeground(ID_NOTIFICATION, notification);
		for(AttachViewCallback c:attachCallbacks){
			c.onPlayStateChanged(currentFile.oid, currentFile.aid, STATE_INITING);
		}
		new Thread(new Runnable(){
			public void run(){
				// Cleared at the start of each load so a pause requested for an earlier track does
				// not carry over.
				pauseAfterInit=false;
				// The URL is fetched only when missing and the track is not cached; cached tracks
				// play from disk or the proxy without one.
				if(currentFile.url==null && !AudioCache.isCached(currentFile.oid, currentFile.aid)){
					// The execute request returns the first matching item's URL as the "response"
					// string.
					new APIRequest("execute").param("code", "return API.audio.getById({\"audios\":\""+currentFile.oid+"_"+currentFile.aid+"\"})[0].url;").handler(new APIHandler(){
						public void success(JSONObject r){
							try{
								currentFile.url=r.getString("response");
								doStartPlayer();
							}catch(Exception x){
								playbackStartFailed();
							}
						}
						public void fail(int ecode, String emsg){
							playbackStartFailed();
						}
					}).exec();
					return;
				}
				doStartPlayer();
			}
		}).start();
		updateWidgets();
	}
	
	/**
	 * Posted to the main looper because it runs from API callback threads; clears initing, reports
	 * paused and refreshes the widget and view.
	 */
	private void playbackStartFailed(){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				initing=false;
				broadcastPlayStateChanged(false);
				updateWidgets();
				if(view!=null)
					view.setPlaying(false);
			}
		});
	}
	
	/**
	 * Stops and releases the old player, builds a new one, picks a data source and prepares
	 * asynchronously; the prepared listener then starts playback unless pauseAfterInit is set.
	 */
	private void doStartPlayer(){
		if(player!=null){
			try{
				player.stop();
			}catch(Exception x){
			}
			player.release();
		}
		
		// Same lock the onPrepared view runnable takes before reading the player.
		synchronized(this){
			try{
				if(player!=null)
					player.release();
				Log.d("vk", "player starting");
				initing=true;
				nBuffered=0;
				player=new MediaPlayer();
				if(player==null){
					Log.e("vk", "Player=null");
					return;
				}
				// A partial wake lock keeps the CPU running while the screen is off.
				player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				player.setOnBufferingUpdateListener(AudioPlayerService.this);
				player.setOnCompletionListener(AudioPlayerService.this);
				player.setOnErrorListener(this);
				currentIsCached=false;
				// Without mounted external storage no cache is used: the URL is streamed if
				// connected, otherwise the method returns before preparing.
				boolean externalAvailable="mounted".equals(Environment.getExternalStorageState());
				if(!externalAvailable){
					if(!NetworkStateReceiver.isConnected())
						return;
					player.setDataSource(currentFile.url);
				}else{
					boolean isCached=AudioCache.isCached(currentFile.oid, currentFile.aid);
					boolean enableCache=PreferenceManager.getDefaultSharedPreferences(AudioPlayerService.this).getBoolean("enableAudioCache", true);
					// Three sources: the cached file read directly unless buggyPlayer is set; the
					// proxy when caching is enabled with more than 50 MiB free, or when
					// buggyPlayer is set and the track is cached; otherwise the remote URL.
					if(isCached && !buggyPlayer){
						currentIsCached=true;
						AudioCache.updatePlayTime(currentFile.oid, currentFile.aid);
						player.setDataSource(new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio/"+currentFile.oid+"_"+currentFile.aid).getAbsolutePath());
					}else if(enableCache && getExternalFreeSpace()>MIN_SPACE_TO_CACHE || buggyPlayer && isCached){
						if(!NetworkStateReceiver.isConnected() && !isCached)
							return;
						// A cached track served through the proxy has no buffering to report, so
						// the listener is removed.
						if(isCached)
							player.setOnBufferingUpdateListener(null);
						// The proxy path carries URL, oid and aid joined by "___"; oid 5 and aid 7
						// give "<url>___5___7".
						String u=currentFile.url+"___"+currentFile.oid+"___"+currentFile.aid;
						try{
							// android.util.Base64 exists from API 8, so it is looked up by
							// reflection to keep the class loadable on older versions, which pass
							// the raw string instead.
							if(Integer.parseInt(Build.VERSION.SDK)>=8){
								Class Base64=Class.forName("android.util.Base64");
								Class PArgs[]=new Class[]{byte[].class, int.class};
								// 11 = NO_PADDING | NO_WRAP | URL_SAFE
								String b64=(String)Base64.getMethod("encodeToString", PArgs).invoke(null, u.getBytes("UTF-8"), 11);
								// With buggyPlayer set, ".mp3" is appended to the proxy URL.
								player.setDataSource("http://127.0.0.1:"+PROXY_PORT+"/"+b64+(buggyPlayer ? ".mp3" : ""));
							}else
								player.setDataSource("http://127.0.0.1:"+PROXY_PORT+"/"+u);
						}catch(Exception x){
						}
					}else{
						if(!NetworkStateReceiver.isConnected())
							return;
						player.setDataSource(currentFile.url);
					}
				}
				Log.d("vk", "player preparing");
				// On prepare: applies the loop flag, starts unless pauseAfterInit, refreshes the
				// list and view, clears initing, reports playing, starts the progress timer and
				// clears pauseAfterInit.
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
	
					public void onPrepared(MediaPlayer plr){
						try{
						player.setLooping(loop);
						if(!pauseAfterInit)
							player.start();
						if(AudioListActivity.lastInstance!=null){
							AudioListActivity.lastInstance.updateList();
						}
						if(view!=null){
							view.post(new Runnable(){
								public void run(){
									// The retry budget returns to 5 inside this posted runnable,
									// so this happens when a view is registered.
									errorRetries=5;
									synchronized(AudioPlayerService.this){
										try{
											view.displayInfo(currentFile);
											view.setPlaying(player.isPlaying());
										}catch(Exception x){
										}
									}
								}
							});
						}
						initing=false;
						Log.d("vk", "player started");
						// With a pause requested during init, no playing state goes out;
						// togglePlayPause already reported paused.
						if(!pauseAfterInit)
							broadcastPlayStateChanged(true);
						startUpdatingProgress();
						pauseAfterInit=false;
						}catch(Exception x){
						}
					}
				});
				// Returns at once; the listener above runs when the source is ready.
				player.prepareAsync();
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
	}
	
	/**
	 * Stores the list, builds a shuffled copy around startPos when random is on, then plays
	 * files[startPos].
	 */
	private void playNewPlaylist(AudioFile[] files, int startPos){
		currentPlaylist=files;
		if(random){
			randomPlaylist=new AudioFile[files.length];
			System.arraycopy(files, 0, randomPlaylist, 0, files.length);
			// Lists of one or two items are not shuffled: with two items and startPos excluded no
			// valid pair exists, so the loop below could not finish.
			if(files.length>2){
				Random rand=new Random();
				// Runs 2n accepted swaps; rejected draws are not counted because i-- undoes the
				// increment, so a 10-track list gets 20 swaps.
				for(int i=0;i<files.length*2;i++){
					int pos1=rand.nextInt(files.length);
					int pos2=rand.nextInt(files.length);
					if(pos1==pos2 || pos1==startPos || pos2==startPos){
						i--;
						continue;
					}
					AudioFile tmp=randomPlaylist[pos1];
					randomPlaylist[pos1]=randomPlaylist[pos2];
					randomPlaylist[pos2]=tmp;
				}
			}
		}
		// startPos is never swapped, so randomPlaylist[startPos] equals files[startPos] and one
		// index serves both arrays.
		playlistPosition=startPos;
		playNewFile(files[startPos]);
	}
	
	/**
	 * Default form: pausing removes the foreground notification.
	 */
	public void togglePlayPause(){
		togglePlayPause(true);
	}
	
	/**
	 * While initing only the pending pause flag flips, to be applied in onPrepared; otherwise the
	 * live player is paused or resumed.
	 */
	public void togglePlayPause(boolean cancelNotify){
		if(initing){
			pauseAfterInit=!pauseAfterInit;
			broadcastPlayStateChanged(!pauseAfterInit);
		}else if(player!=null){
			try{
				if(player.isPlaying()){
					player.pause();
					if(cancelNotify){
						stopForeground(true);
					}else{
						// Reached for the notification's own button, which exists only in the
						// tablet layout where notificationViews is set.
						notificationViews.setImageViewResource(R.id.anotify_button, R.drawable.ic_widget_play);
						startForeground(ID_NOTIFICATION, notification);
					}
					broadcastPlayStateChanged(false);
				}else{
					// Any resume here clears pausedBySystem, so ACTION_PLAY_IF_PAUSED will not
					// restart a track the user paused later.
					pausedBySystem=false;
					player.start();
					if(Global.isTablet && Build.VERSION.SDK_INT>=11)
						notificationViews.setImageViewResource(R.id.anotify_button, R.drawable.ic_widget_pause);
					startForeground(ID_NOTIFICATION, notification);
					broadcastPlayStateChanged(true);
				}
				if(view!=null)
					view.setPlaying(player.isPlaying());
				updateWidgets();
			}catch(Exception x){
			}
		}
	}
	
	/**
	 * Notifies attach callbacks, broadcasts an audio-list update, holds the Wi-Fi lock while
	 * playing and releases it 5 s after a pause unless playback resumed meanwhile.
	 */
	private void broadcastPlayStateChanged(boolean state){
		if(currentFile==null)
			return;
		for(AttachViewCallback c:attachCallbacks)
			c.onPlayStateChanged(currentFile.oid, currentFile.aid, state ? STATE_PLAYING : STATE_PAUSED);
		Intent intent=new Intent(B_ACTION_UPDATE_AUDIO_LISTS);
		sendBroadcast(intent);
		try{
			if(state){
				// If the lock is already held, a delayed release may be pending; the flag makes it
				// skip once. Pause at 0 s, play at 2 s: at 5 s the flag is seen, cleared, and the
				// lock kept.
				if(!wifiLock.isHeld())
					wifiLock.acquire();
				else
					cancelReleaseWifiLock=true;
				Log.d("vk", "acquired wifi lock");
			}else{
				new Thread(new Runnable(){
					public void run(){
						try{
							Thread.sleep(5000);
						}catch(Exception x){}
						if(cancelReleaseWifiLock)
							cancelReleaseWifiLock=false;
						else{
							if(wifiLock.isHeld())
								wifiLock.release();
							Log.d("vk", "released wifi lock");
						}
					}
				}).start();
			}
		}catch(Exception x){}
	}
	
	public AudioFile getCurrentFile(){
		return currentFile;
	}
	
	/**
	 * During init the intended state (!pauseAfterInit) is reported even without a player; if the
	 * player throws, initing is returned.
	 */
	public boolean isPlaying(){
		if(player==null)
			return initing && !pauseAfterInit;
		try{
			return initing ? !pauseAfterInit : player.isPlaying();
		}catch(Exception x){
			return initing;
		}
	}
	
	/**
	 * Replaces any running timer, so progress updates run while a view is registered regardless of
	 * callbacks; the view is filled on its own thread via post.
	 */
	public void registerPlayerView(final AudioPlayerView playerView){
		view=playerView;
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		playerView.post(new Runnable(){
			public void run(){
				if(currentFile!=null && playerView!=null){
					playerView.displayInfo(currentFile);
					// Percent becomes the 0–1000 scale: 45% gives 450.
					playerView.setBuffered(nBuffered*10);
					playerView.setPlaying(isPlaying());
					if(currentPlaylist!=null)
						playerView.setNumber(playlistPosition+1, currentPlaylist.length);
				}
			}
		});
	}
	
	/**
	 * Runs on the Timer thread; view updates are posted to the view's thread while progress
	 * callbacks are called directly under the list's lock.
	 */
	private class UpdateProgressTimerTask extends TimerTask{
		public void run(){
			if(player==null)
				return;
			if(view==null && progressCallbacks.size()==0)
				return;
			float _p=0.0f;
			int pos=0;
			// While initing, position and fraction stay 0.
			if(!initing){
				try{
					pos=player.getCurrentPosition()/1000;
					// 90,000 ms into 240,000 ms gives 0.375, shown as 375 of 1000 and "1:30".
					_p=(float)player.getCurrentPosition()/player.getDuration();
				}catch(Exception x){
				}
			}
			if(view!=null){
				final float p=_p;
				final int _pos=pos;
				view.post(new Runnable(){
					public void run(){
						// Minutes and zero-padded seconds: 75 s becomes "1:15".
						String ds=String.format("%d:%02d", _pos/60, _pos%60);
						if(view!=null)
							view.setProgress(((int)(p*1000)), ds);
					}
				});
			}
			if(currentFile!=null){
				synchronized(progressCallbacks){
					for(ProgressCallback pc:progressCallbacks)
						pc.onPlayProgressChanged(currentFile.oid, currentFile.aid, (int)(1000*_p));
				}
			}
		}
	}

	/**
	 * Acts only for the registered view, and keeps the timer running when progress callbacks
	 * remain.
	 */
	public void unregisterPlayerView(AudioPlayerView a){
		if(view!=null && view.equals(a)){
			if(progressCallbacks.size()==0){
				timer.cancel();
				timer = null;
			}
			view=null;
		}
	}
	
	/**
	 * p is on the 0–1000 scale: 500 on a 240,000 ms track seeks to 120,000 ms.
	 */
	public void seek(int p){
		if(player!=null){
			try{
				player.seekTo((int)((float)player.getDuration()/1000.0f * (float)p));
			}catch(Exception x){
			}
		}
	}
	
	/**
	 * Buffering percent 0–100 is stored and scaled by 10 for the view and callbacks.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent){
		nBuffered=percent;
		if(view!=null)
			view.setBuffered(percent*10);
		if(currentFile==null)
			return;
		for(ProgressCallback pc:progressCallbacks)
			pc.onBufferProgressChanged(currentFile.oid, currentFile.aid, percent*10);
	}
	
	/**
	 * Without statusUserID, steps forward and wraps to 0. With it, fetches that user's current
	 * audio, builds an array one longer, copies the old entries and writes the fetched track at
	 * playlistPosition+1; a failed request changes nothing.
	 */
	public void nextTrack(){
		if(currentPlaylist==null)
			return;
		if(statusUserID==0){
			playlistPosition++;
			if(playlistPosition>=currentPlaylist.length)
				playlistPosition=0;
			// At position 2 in a 3-track list, next wraps to 0.
			playNewFile(random ? randomPlaylist[playlistPosition] : currentPlaylist[playlistPosition]);
		}else{
			new APIRequest("status.get").param("uid", statusUserID).handler(new APIHandler(){
				public void success(JSONObject r){
					try{
						JSONObject audio=r.getJSONObject("response").optJSONObject("audio");
						if(audio!=null){
							AudioFile f=new AudioFile();
							f.aid=audio.getInt("aid");
							f.oid=audio.getInt("owner_id");
							f.duration=audio.getInt("duration");
							f.artist=audio.getString("artist");
							f.title=audio.getString("title");
							f.url=audio.getString("url");
							f.durationS=String.format("%d:%02d", f.duration/60, f.duration%60);
							AudioFile[] list=new AudioFile[currentPlaylist.length+1];
							System.arraycopy(currentPlaylist, 0, list, 0, currentPlaylist.length);
							playlistPosition++;
							list[playlistPosition]=f;
							currentPlaylist=list;
							playNewFile(currentPlaylist[playlistPosition]);
						}
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
				public void fail(int ecode, String emsg){}
			}).exec();
		}
	}
	
	/**
	 * Steps back and wraps to the last index; shuffled order is used only while statusUserID is 0.
	 */
	public void prevTrack(){
		if(currentPlaylist==null)
			return;
		playlistPosition--;
		if(playlistPosition<0)
			playlistPosition=currentPlaylist.length-1;
		playNewFile(random && statusUserID==0 ? randomPlaylist[playlistPosition] : currentPlaylist[playlistPosition]);
	}
	
	/**
	 * MediaPlayer also calls this after onError returns false, which is how errorRetries limits
	 * advancing: after five unhandled errors in a row the playlist stops and the budget goes back
	 * to 5.
	 */
	public void onCompletion(MediaPlayer mp){
		for(AudioAttachView av:attachViews){
			av.setPlaying(false);
		}
		broadcastPlayStateChanged(false);
		if(currentPlaylist!=null){
			if(errorRetries>0)
				nextTrack();
			if(errorRetries<=0)
				errorRetries=5;
		}else{
			// A lone file finished: drop the foreground notification and reset the view.
			stopForeground(true);
			if(view!=null)
				view.post(new Runnable(){
					public void run(){
						view.setPlaying(false);
						view.setProgress(0, "0:00");
						view.setBuffered(0);
					}
				});
		}
	}
	
	/**
	 * Does nothing while a player view is visible; otherwise opens the player activity with the
	 * playlist and position, or the single file.
	 */
	public void showPlayer(boolean animate, boolean fromNotification){
		if(view!=null && view.getVisibility()!=View.GONE)
			return;
		Intent intent=new Intent(getApplicationContext(), AudioPlayerActivity.class);
		// NEW_TASK is required to start an activity from a service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		if(currentPlaylist!=null){
			intent.putExtra("list", currentPlaylist);
			intent.putExtra("position", playlistPosition);
		}else{
			intent.putExtra("file", currentFile);
		}
		if(!animate)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if(fromNotification)
			intent.putExtra("from_remote", true);
		startActivity(intent);
	}
	
	public boolean isViewShown(){
		return view!=null && view.getVisibility()!=View.GONE;
	}
	
	public int getOid(){
		return currentFile!=null ? currentFile.oid : -1;
	}
	
	public int getAid(){
		return currentFile!=null ? currentFile.aid : -1;
	}
	
	public void addAttachView(AudioAttachView v){
		attachViews.add(v);
		v.setPlaying(isPlaying());
	}
	
	public void removeAttachView(AudioAttachView v){
		attachViews.remove(v);
	}
	
	/**
	 * A MEDIA_ERROR_UNKNOWN with extra -1004 is retried once per track, by list reload or URL
	 * re-fetch; what -38 is ignored as handled; any other error shows a toast, costs one retry and
	 * returns false so onCompletion follows.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra){
		boolean handled=false;
		if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN && extra==-1004 && !currentFile.retried){
			// If the audio list on screen belongs to this track's owner, it may take over the
			// retry by reloading; otherwise the URL is cleared and the track replayed.
			if(AudioListActivity.lastInstance!=null && AudioListActivity.lastInstance.getOwnerID()==currentFile.oid && currentPlaylist!=null){
				if(AudioListActivity.lastInstance.reloadCurrentList(playlistPosition)){
					handled=true;
				}else{
					handled=true;
					// Clearing the URL makes playNewFile resolve it again unless the track is
					// cached; retried stops a second attempt.
					currentFile.url=null;
					currentFile.retried=true;
					playNewFile(currentFile);
				}
			}else{
				handled=true;
				currentFile.url=null;
				currentFile.retried=true;
				playNewFile(currentFile);
			}
		}else if(what==-38){
			handled=true;
		}else{
			Log.e("vk", "MediaPlayer error: "+what+", "+extra);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.audio_play_error), Toast.LENGTH_SHORT).show();
			errorRetries--;
		}
		return handled;
	}
	
	/**
	 * Called for every new track; uses reflection so it runs on API levels lacking these methods,
	 * and any missing method skips the rest silently.
	 */
	public void registerRemoteControl(){
		AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		try{
			am.getClass().getMethod("registerMediaButtonEventReceiver", ComponentName.class).invoke(am, new ComponentName(this, MediaButtonReceiver.class));
			
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(new ComponentName(this, MediaButtonReceiver.class));
			PendingIntent mediaPendingIntent=PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
			
			AudioManager.OnAudioFocusChangeListener listener=new AudioManager.OnAudioFocusChangeListener(){
				public void onAudioFocusChange(int focusChange){
					// On regaining focus: a still-playing (ducked) track fades back up from 0.2; a
					// track paused by the system resumes.
					if(focusChange==AudioManager.AUDIOFOCUS_GAIN){
						Log.d("vk","AUDIOFOCUS_GAIN");
						if(player!=null && !haveAudioFocus){
							if(isPlaying())
								fadeIn(0.2f);
							else if(pausedBySystem){
								pausedBySystem=false;
								togglePlayPause();
							}
						}
						haveAudioFocus=true;
					}
					// Permanent loss pauses and sets pausedBySystem afterwards, so a later gain
					// resumes.
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS){
						Log.d("vk","AUDIOFOCUS_LOSS");
						if(player!=null && haveAudioFocus){
							try{
								if(player.isPlaying()){
									togglePlayPause();
									pausedBySystem=true;
								}
							}catch(Exception x){}
						}
						haveAudioFocus=false;
					}
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
						Log.d("vk","AUDIOFOCUS_LOSS_TRANSIENT");
						if(player!=null){
							try{
								if(player.isPlaying()){
									pausedBySystem=true;
									togglePlayPause();
								}
							}catch(Exception x){}
						}
						haveAudioFocus=false;
					}
					// Ducking fades the volume toward 0.2 over 50 steps of 10 ms instead of
					// pausing.
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
						Log.d("vk","AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
						if(player!=null){
							try{
								if(player.isPlaying())
									fadeOut(0.2f);
							}catch(Exception x){}
						}
						haveAudioFocus=false;
					}
				}
			};
			// Focus is requested only when not held; the flag is set true 500 ms later on another
			// thread rather than from the request's result.
			if(!haveAudioFocus){
				Log.d("vk", "Request audio focus. "+haveAudioFocus);
				audioFocusListener=listener;
				am.getClass().getMethod("requestAudioFocus", Class.forName("android.media.AudioManager$OnAudioFocusChangeListener"), int.class, int.class).invoke(am, listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				new Thread(new Runnable(){
					public void run(){
						try{
							Thread.sleep(500);
						}catch(Exception x){}
						haveAudioFocus=true;
					}
				}).start();
			}
			// A new client is created on every call, with playing state, transport flags and the
			// current track's metadata.
			remoteControlClient=new RemoteControlClientCompat(mediaPendingIntent);
			am.getClass().getMethod("registerRemoteControlClient", Class.forName("android.media.RemoteControlClient")).invoke(am, remoteControlClient.getActualRemoteControlClientObject());
			remoteControlClient.setPlaybackState(3); // playing
			remoteControlClient.setTransportControlFlags(149); // previous | play | pause | next
			remoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist).putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title).apply();
			Log.d("vk", "registered...");
		}catch(Exception x){}
	}
	
	/**
	 * Same volume on both channels, on MediaPlayer's 0.0–1.0 scale; errors are ignored.
	 */
	public void setVolume(float vol){
		if(player!=null){
			try{
				player.setVolume(vol, vol);
			}catch(Exception x){
			}
		}
	}
	
	/**
	 * Reverses registerRemoteControl; haveAudioFocus is cleared so the next registration requests
	 * focus again.
	 */
	public void unregisterRemoteControl(){
		AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		try{
			am.getClass().getMethod("unregisterMediaButtonEventReceiver", ComponentName.class).invoke(am, new ComponentName(this, MediaButtonReceiver.class));
			haveAudioFocus=false;
			am.getClass().getMethod("abandonAudioFocus", Class.forName("android.media.AudioManager$OnAudioFocusChangeListener")).invoke(am, audioFocusListener);
			am.getClass().getMethod("unregisterRemoteControlClient", Class.forName("android.media.RemoteControlClient")).invoke(am, remoteControlClient.getActualRemoteControlClientObject());
		}catch(Exception x){}
	}

	/**
	 * Applies only when the current track belongs to Global.uid and a playlist exists. Removes the
	 * entry at playlistPosition; an emptied list stops everything and returns true, otherwise the
	 * next entry plays and false is returned.
	 */
	public boolean removeCurrentFile(){
		if(currentFile.oid==Global.uid && currentPlaylist!=null){
			AudioFile[] list=new AudioFile[currentPlaylist.length-1];
			if(list.length==0){
				try{
					stopForeground(true);
					for(AudioAttachView view:attachViews)
						view.setPlaying(false);
					if(player!=null)
						player.release();
					player=null;
					currentFile=null;
					currentPlaylist=null;
					updateWidgets();
				}catch(Exception x){}
				return true;
			}else{
				// [A,B,C,D] at position 1 becomes [A,C,D] and plays C; at position 3 it becomes
				// [A,B,C], the position wraps to 0 and A plays.
				System.arraycopy(currentPlaylist, 0, list, 0, playlistPosition);
				System.arraycopy(currentPlaylist, playlistPosition+1, list, playlistPosition, currentPlaylist.length-1-playlistPosition);
				currentPlaylist=list;
				if(playlistPosition>=currentPlaylist.length)
					playlistPosition=0;
				playNewFile(currentPlaylist[playlistPosition]);
			}

		}
		return false;
	}
	
	public int getPlaylistPosition(){
		return playlistPosition;
	}
	
	/**
	 * The findViewById checks let one method fill layouts that lack the title bar or the track
	 * section.
	 */
	public void fillInfo(View v){
		if(v==null)
			return;
		if(v.findViewById(R.id.title_text_view)!=null){
			v.findViewById(R.id.title_back_button).setVisibility(MainActivity.showBack ? View.VISIBLE : View.GONE);
			if(currentPlaylist!=null)
				((TextView)v.findViewById(R.id.title_text_view)).setText(getResources().getString(R.string.player_num, playlistPosition+1, currentPlaylist.length));
			else
				((TextView)v.findViewById(R.id.title_text_view)).setText("");
		}
		if(v.findViewById(R.id.aplayer_artist)!=null && currentFile!=null){
			((TextView)v.findViewById(R.id.aplayer_artist)).setText(currentFile.artist);
			((TextView)v.findViewById(R.id.aplayer_title)).setText(currentFile.title);
			((TextView)v.findViewById(R.id.aplayer_duration)).setText(currentFile.durationS);
			try{
				// Left to the catch when the player is null or not prepared, so the progress
				// fields keep their old values.
				int pos=player.getCurrentPosition()/1000;
				float p=(float)player.getCurrentPosition()/player.getDuration();
				String ds=String.format("%d:%02d", pos/60, pos%60);
				((SeekBar)v.findViewById(R.id.aplayer_progress)).setProgress(((int)(p*1000)));
				((SeekBar)v.findViewById(R.id.aplayer_progress)).setSecondaryProgress(nBuffered*10);
				((TextView)v.findViewById(R.id.aplayer_time)).setText(ds);
			}catch(Exception x){}
			((ImageView)v.findViewById(R.id.aplayer_play)).setImageResource(isPlaying() ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
		}else{
			Log.e("vk", "WTF?!");
		}
	}
	
	/**
	 * Tears down in order: cache session, receiver, widget, call listener, timer, player, Wi-Fi
	 * lock.
	 */
	public void onDestroy(){
		if(currentFile!=null)
			AudioCache.endPlayback(currentFile.oid, currentFile.aid);
		// Cleared before updateWidgets so the widget shows its welcome state.
		currentFile=null;
		unregisterReceiver(receiver);
		updateWidgets();
		if(telManager!=null)
			telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(player!=null){
			try{
				player.release();
			}catch(Exception x){}
			player=null;
		}
		try{
			if(wifiLock!=null && wifiLock.isHeld())
				wifiLock.release();
		}catch(Exception x){}
		super.onDestroy();
	}

	/**
	 * Changes the ids of the current AudioFile in place; later status, cache and callback calls
	 * use the new ids.
	 */
	public void setCurrentFileIDs(int oid, int aid){
		currentFile.oid=oid;
		currentFile.aid=aid;
	}
	
	/**
	 * Rebuilds the whole RemoteViews each time, rebinding all four buttons; their PendingIntents
	 * share request code 0 but stay distinct through their actions.
	 */
	private void updateWidgets(){
		AppWidgetManager awm=AppWidgetManager.getInstance(AudioPlayerService.this);
		widgetViews = new RemoteViews(getPackageName(), R.layout.widget_player);
		
		Intent playpause = new Intent(this, AudioPlayerService.class);
		playpause.setAction("PlayPause");
		playpause.putExtra("action", ACTION_PLAY_PAUSE);
		PendingIntent pendingPlaypause = PendingIntent.getService(this, 0, playpause, 0);
		widgetViews.setOnClickPendingIntent(R.id.w_player_play_pause, pendingPlaypause);
		Intent nextTrack = new Intent(this, AudioPlayerService.class);
		nextTrack.setAction("Next");
		nextTrack.putExtra("action", ACTION_NEXT_TRACK);
		PendingIntent pendingNextTrack = PendingIntent.getService(this, 0, nextTrack, 0);
		widgetViews.setOnClickPendingIntent(R.id.w_player_next, pendingNextTrack);
		Intent prevTrack = new Intent(this, AudioPlayerService.class);
		prevTrack.setAction("Prev");
		prevTrack.putExtra("action", ACTION_PREV_TRACK);
		PendingIntent pendingPrevTrack = PendingIntent.getService(this, 0, prevTrack, 0);
		widgetViews.setOnClickPendingIntent(R.id.w_player_prev, pendingPrevTrack);
		Intent showPlayer = new Intent(this, AudioPlayerService.class);
		showPlayer.setAction("Show");
		showPlayer.putExtra("action", ACTION_SHOW_PLAYER);
		showPlayer.putExtra("from_notify", true);
		PendingIntent pendingShowPlayer = PendingIntent.getService(this, 0, showPlayer, 0);
		widgetViews.setOnClickPendingIntent(R.id.w_player_show, pendingShowPlayer);
		
		if(currentFile!=null){
			widgetViews.setTextViewText(R.id.w_player_artist, currentFile.artist);
			widgetViews.setTextViewText(R.id.w_player_title, currentFile.title);
			widgetViews.setViewVisibility(R.id.w_player_welcome, View.GONE);
			widgetViews.setViewVisibility(R.id.w_player_show, View.VISIBLE);
			widgetViews.setViewVisibility(R.id.w_player_play_pause, View.VISIBLE);
			widgetViews.setViewVisibility(R.id.w_player_next, View.VISIBLE);
			widgetViews.setViewVisibility(R.id.w_player_prev, View.VISIBLE);
			// The remote-control client, when present, gets the same state and metadata.
			if(remoteControlClient!=null){
				// 3 = playing, 2 = paused
				remoteControlClient.setPlaybackState(isPlaying() ? 3 : 2);
				remoteControlClient.editMetadata(false).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist).putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title).apply();
			}
		}else{
			widgetViews.setViewVisibility(R.id.w_player_welcome, View.VISIBLE);
			widgetViews.setViewVisibility(R.id.w_player_show, View.GONE);
			widgetViews.setViewVisibility(R.id.w_player_play_pause, View.GONE);
			widgetViews.setViewVisibility(R.id.w_player_next, View.GONE);
			widgetViews.setViewVisibility(R.id.w_player_prev, View.GONE);
		}
		// The icon follows isPlaying, which during init means the intended state.
		widgetViews.setImageViewResource(R.id.w_player_play_pause, isPlaying() ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);
		awm.updateAppWidget(new ComponentName(this, PlayerWidget.class), widgetViews);
	}
	
	public boolean isLoop(){
		return loop;
	}
	
	/**
	 * Stored for the next onPrepared and applied to the current player.
	 */
	public void setLoop(boolean loop){
		this.loop=loop;
		if(player!=null){
			try{
				player.setLooping(loop);
			}catch(Exception x){}
		}
	}
	
	public boolean isRandom(){
		return random;
	}
	
	/**
	 * Same shuffle as playNewPlaylist, but around playlistPosition so the current track keeps its
	 * index; turning random off leaves randomPlaylist unused.
	 */
	public void setRandom(boolean random){
		this.random=random;
		if(random && currentPlaylist!=null){
			randomPlaylist=new AudioFile[currentPlaylist.length];
			System.arraycopy(currentPlaylist, 0, randomPlaylist, 0, currentPlaylist.length);
			// Same guard as in playNewPlaylist: two items with one fixed leave no valid pair to
			// swap.
			if(currentPlaylist.length>2){
				Random rand=new Random();
				for(int i=0;i<currentPlaylist.length*2;i++){
					int pos1=rand.nextInt(currentPlaylist.length);
					int pos2=rand.nextInt(currentPlaylist.length);
					if(pos1==pos2 || pos1==playlistPosition || pos2==playlistPosition){
						i--;
						continue;
					}
					AudioFile tmp=randomPlaylist[pos1];
					randomPlaylist[pos1]=randomPlaylist[pos2];
					randomPlaylist[pos2]=tmp;
				}
			}
		}
	}
	

	public void cacheCurrentFile(){
		AudioCache.saveCurrent(true);
	}
	
	/**
	 * Free bytes are available blocks times block size: 10,000 × 4096 = 40,960,000, below 50 MiB,
	 * so no proxy caching.
	 */
	private long getExternalFreeSpace(){
		StatFs stat=new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		return ((long)stat.getAvailableBlocks())*((long)stat.getBlockSize());
	}

	/**
	 * Replaces the track without playing it and drops the playlist.
	 */
	public void setCurrentFile(AudioFile f){
		currentFile=f;
		currentPlaylist=null;
	}
	
	/**
	 * Enabling uses one execute call that turns broadcasting on and sets the status; a failure
	 * reverts the view's toggle, and broadcastEnabled changes only on success.
	 */
	public void setBroadcast(boolean b){
		if(currentFile==null)
			return;
		if(b){
			new APIRequest("execute").param("code", String.format("API.audio.setBroadcast({enabled: 1}); API.status.set({audio:\"%d_%d\"});", currentFile.oid, currentFile.aid)).handler(new APIHandler(){
				public void success(JSONObject o){
					broadcastEnabled=true;
				}
				public void fail(int ecode, String emsg){
					if(view!=null)
						view.enableBroadcast(false);
				}
			}).exec();
		}else{
			new APIRequest("audio.setBroadcast").param("enabled", 0).handler(new APIHandler(){
				public void success(JSONObject o){
					broadcastEnabled=false;
				}
				public void fail(int ecode, String emsg){
					if(view!=null)
						view.enableBroadcast(true);
				}
			}).exec();
		}
	}
	
	public boolean isBroadcast(){
		return broadcastEnabled;
	}
	
	/**
	 * 100 steps of 20 ms from 0.01 to 1.0, about 2 s; any exception, such as from a released
	 * player, ends the fade.
	 */
	public void fadeIn(){
		new Thread(new Runnable(){
			public void run(){
				for(int i=1;i<=100;i++){
					try{
						float val=(float)i/100f;
						player.setVolume(val, val);
						try{
							Thread.sleep(20);
						}catch(Exception x){}
					}catch(Exception x){
						return;
					}
				}
			}
		}).start();
	}
	
	/**
	 * 50 steps of 10 ms; from 0.2 the first step gives 0.216 and the last 1.0.
	 */
	public void fadeIn(final float from){
		new Thread(new Runnable(){
			public void run(){
				for(int i=1;i<=50;i++){
					try{
						float val=from+((float)i/50.0f)*(1.0f-from);
						player.setVolume(val, val);
						try{
							Thread.sleep(10);
						}catch(Exception x){}
					}catch(Exception x){
						return;
					}
				}
			}
		}).start();
	}
	
	/**
	 * i runs 50 down to 1, so the volume goes from 1.0 down to to+(1-to)/50; with 0.2 it ends at
	 * 0.216, not exactly at the target.
	 */
	public void fadeOut(final float to){
		new Thread(new Runnable(){
			public void run(){
				for(int i=50;i>=1;i--){
					try{
						float val=to+((float)i/50.0f)*(1.0f-to);
						player.setVolume(val, val);
						try{
							Thread.sleep(10);
						}catch(Exception x){}
					}catch(Exception x){
						return;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Pauses the player directly rather than through togglePlayPause, so the notification and
	 * callbacks are left as they were; on idle it resumes with a 2 s fade-in.
	 */
	private class CallStateReceiver extends PhoneStateListener{
		public void onCallStateChanged(final int state, String incomingNumber){
			// pausedByCall stops a second pause when ringing turns into an active call, and limits
			// resuming to pauses made here.
			if(!pausedByCall && state!=TelephonyManager.CALL_STATE_IDLE && isPlaying() && player!=null){
				pausedByCall=true;
				player.pause();
			}
			if(pausedByCall && state==TelephonyManager.CALL_STATE_IDLE){
				pausedByCall=false;
				player.start();
				fadeIn();
			}
		}
	}
}
