package com.syvitix.android.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.syvitix.android.Log;

import java.io.IOException;

/**
 * A MediaPlayer showing its picture on a SurfaceHolder or a TextureView, as NewVideoPlayerActivity
 * drives it: init(url) prepares in the background and the listener (which may be set after init)
 * hears when it is ready, the activity then calls play(). While it plays the listener gets the
 * position every half second; also the buffering, the end and errors: -1 network, 0 the system,
 * 1 decoding. Positions are in seconds.
 */
public class PlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

	public interface PlayerStateListener {
		public void onPlayerReady(int width, int height);
		public void onUpdatePlaybackPosition(int sec);
		public void onPlaybackCompleted();
		public void onError(int code);
		public void onUpdateBuffered(int percent);
		public void onEndOfBuffer();
		public void onPlaybackResumed();
	}

	private final MediaPlayer player=new MediaPlayer();
	private final Handler handler=new Handler(Looper.getMainLooper());
	private PlayerStateListener listener;
	private String url;
	private boolean onSurfaceView;

	private final Runnable positionUpdater=new Runnable(){
		public void run(){
			if(listener!=null)
				listener.onUpdatePlaybackPosition(player.getCurrentPosition()/1000);
			handler.postDelayed(this, 500);
		}
	};

	public PlayerWrapper(Context context, final SurfaceHolder holder){
		onSurfaceView=true;
		if(holder.getSurface()!=null && holder.getSurface().isValid())
			player.setDisplay(holder);
		holder.addCallback(new SurfaceHolder.Callback(){
			public void surfaceCreated(SurfaceHolder h){
				player.setDisplay(h);
			}

			public void surfaceChanged(SurfaceHolder h, int format, int width, int height){}

			public void surfaceDestroyed(SurfaceHolder h){}
		});
	}

	public PlayerWrapper(Context context, TextureView view){
		if(view.isAvailable())
			player.setSurface(new Surface(view.getSurfaceTexture()));
		view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
			public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height){
				player.setSurface(new Surface(st));
			}

			public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height){}

			public boolean onSurfaceTextureDestroyed(SurfaceTexture st){
				return true;
			}

			public void onSurfaceTextureUpdated(SurfaceTexture st){}
		});
	}

	public void setListener(PlayerStateListener l){
		listener=l;
	}

	public void init(String url){
		this.url=url;
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setOnBufferingUpdateListener(this);
		try{
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(url);
			player.prepareAsync();
		}catch(IOException x){
			Log.w("vk", x);
			error(-1);
		}catch(Exception x){
			Log.w("vk", x);
			error(0);
		}
	}

	public String getDataSource(){
		return url;
	}

	/**
	 * True on a SurfaceView, whose surface goes away while the activity is paused, so that a replay
	 * after the end builds the view and the player anew.
	 */
	public boolean isHardwareAccelerated(){
		return onSurfaceView;
	}

	public void play(){
		player.start();
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	public void pause(){
		player.pause();
		handler.removeCallbacks(positionUpdater);
	}

	public void seek(int sec){
		player.seekTo(sec*1000);
	}

	public void stopAndRelease(){
		handler.removeCallbacks(positionUpdater);
		listener=null;
		try{
			player.stop();
		}catch(Exception x){}
		player.release();
	}

	public void onPrepared(MediaPlayer mp){
		if(listener!=null)
			listener.onPlayerReady(mp.getVideoWidth(), mp.getVideoHeight());
	}

	public void onCompletion(MediaPlayer mp){
		handler.removeCallbacks(positionUpdater);
		if(listener!=null)
			listener.onPlaybackCompleted();
	}

	public boolean onError(MediaPlayer mp, int what, int extra){
		Log.e("vk", "MediaPlayer error "+what+", "+extra);
		handler.removeCallbacks(positionUpdater);
		if(extra==MediaPlayer.MEDIA_ERROR_IO || extra==MediaPlayer.MEDIA_ERROR_TIMED_OUT)
			error(-1);
		else if(extra==MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra==MediaPlayer.MEDIA_ERROR_MALFORMED)
			error(1);
		else
			error(0);
		return true;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra){
		if(listener!=null && what==MediaPlayer.MEDIA_INFO_BUFFERING_START)
			listener.onEndOfBuffer();
		if(listener!=null && what==MediaPlayer.MEDIA_INFO_BUFFERING_END)
			listener.onPlaybackResumed();
		return false;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent){
		if(listener!=null)
			listener.onUpdateBuffered(percent);
	}

	/** Posted, so that a listener set right after init() hears it too. */
	private void error(final int code){
		handler.post(new Runnable(){
			public void run(){
				if(listener!=null)
					listener.onError(code);
			}
		});
	}
}
