/*
 * Runs a one-to-one voice or video call screen. onCreate reads the launching intent and either
 * places an outgoing call through startCall or answers one through startIncomingCall, then builds
 * the layout, camera preview, GL video view, control bar and sensor listeners. Each call path runs
 * on a background thread that makes the Voip* requests synchronously, opens an RTMPClient through
 * connect, and has publish and play create streams on their own threads. A ping loop then keeps
 * polling the server until a hangup path calls finish, and hangup exits the process. Fields such
 * as client, cam, upStreamID, camEnabled and the two orientations are shared between the UI
 * thread, the worker threads and the RTMP callbacks.
 */
package com.syvitix.android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.VoipHangup;
import com.syvitix.android.api.VoipInit;
import com.syvitix.android.api.VoipPing;
import com.syvitix.android.api.VoipReply;
import com.syvitix.android.api.VoipSetDevices;
import com.syvitix.android.api.VoipStart;
import com.syvitix.android.media.rtmp.RTMPClient;
import com.syvitix.android.media.rtmp.VideoOutput;

import java.io.IOException;
import java.util.List;

public class CallActivity extends CustomTitleActivity implements RTMPClient.RPCListener {
	private Camera cam;
	private GLSurfaceView glSurface;
	private RTMPClient client;
	private String server, connectParam1, connectParam2;
	private String upStream, downStream;
	/**
	 * Stream id returned by createStream in publish. It stays 0 until publish's thread gets a
	 * reply, and sendOnRotate sends nothing while it is 0.
	 */
	private int upStreamID;
	private SurfaceView previewSurface;
	private FrameLayout previewWrap;
	private FrameLayout contentView;
	private VideoOutput videoOut;
	/**
	 * Set by VoipStart for outgoing calls or from the intent for incoming ones. hangup treats 0 as
	 * no call and exits without sending VoipHangup.
	 */
	private int callID;
	/**
	 * Read once at construction. onCreate reads it again after impl.initGlobal(), and for incoming
	 * calls replaces it with the intent's from_id.
	 */
	private int fromID=Global.uid;
	private Button endBtn;
	private View userInfoView;
	private LinearLayout topBar, bottomBar;
	private FrameLayout btnMic, btnCam, btnSwitchCam, btnSpeaker;
	private ImageView btnMicIcon, btnCamIcon, btnSwitchCamIcon, btnSpeakerIcon;
	private long callStartTime;
	private boolean useFrontCamera=true;
	/**
	 * The first initCamera only registers a surface callback that starts the preview once the
	 * surface exists. Later calls attach the preview directly, because the surface already exists
	 * by then.
	 */
	private boolean cameraInitFirstTime=true;
	/**
	 * Volatile because the call threads spin-wait on these two flags while initCamera runs on the
	 * UI thread. Exactly one of them becomes true per attempt.
	 */
	private volatile boolean cameraInited=false;
	private volatile boolean cameraInitFailed=false;
	private OrientationEventListener orientListener;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Chooses the reason sent with VoipHangup. It is true from the start for incoming calls and is
	 * set in onReply for outgoing calls.
	 */
	private boolean replied=false;
	/**
	 * Milliseconds between pings in the outgoing loop: 2000 while waiting for an answer, then 5000
	 * once onReply runs.
	 */
	private int pingInterval=2000;
	/**
	 * Time of the last accepted rotation, used to ignore rotation changes that come within 500 ms
	 * of the previous one.
	 */
	private long lastOrientationChange=0;
	/**
	 * currentOrientation is the device rotation snapped to 0, 90, 180 or 270. incomingOrientation
	 * is the remote rotation, adjusted in onCommand before use.
	 */
	private int currentOrientation=0;
	private int incomingOrientation=270;
	/**
	 * canSetCamera blocks further camera-toggle clicks until the VoipSetDevices request for the
	 * last click reports back. canPlayVideo is true when the device reports OpenGL ES 2.0.
	 */
	private boolean camEnabled=true, canSetCamera=true, canPlayVideo=true;
	private static final int NOTIFICATION_ID=48329;
	private Sensor proximitySensor;
	private boolean screenOn=true;
	/**
	 * Set in onPause and cleared in onResume, so onResume knows whether it must turn the camera
	 * back on.
	 */
	private boolean paused=false;

	/**
	 * Blanks the screen in voice-only mode when something is near the proximity sensor. The
	 * threshold is min(2, maximum range): a near/far sensor with range 1 reports 1 when far
	 * (screen on) and 0 when near (screen off). The state is applied only when it differs from
	 * screenOn, so repeated readings change nothing.
	 */
	private SensorEventListener proximityListener=new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			Log.d("vk", "P "+event.values[0]);
			if(!camEnabled && screenOn!=event.values[0]>=Math.min(2, proximitySensor.getMaximumRange())){
				screenOn=event.values[0]>=Math.min(2, proximitySensor.getMaximumRange());
				setScreenOn(screenOn);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.e("vk", "ACCURACY CHANGED "+accuracy);
		}
	};

	public void onCreate(Bundle b){
		super.onCreate(b);
		// Negative nice values raise a thread's priority, and -19 is one step below the highest
		// value, -20.
		android.os.Process.setThreadPriority(-19);
		hideTitle();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		contentView=new FrameLayout(this);
		setContentView(contentView);
		impl.initGlobal();
		fromID=Global.uid;
		userInfoView=View.inflate(this, R.layout.call_user_info, null);
		Global.setFontOnAll(userInfoView);
		canPlayVideo=detectOpenGLES20();
		// A video call also turns on RTMPClient's static speaker flag, and a voice-only call turns
		// it off.
		camEnabled=Global.supportsVoipVideo && !getIntent().hasExtra("voice_only");
		RTMPClient.useSpeaker=camEnabled;
		// The call starts before the rest of the UI exists. Its threads touch userInfoView, which
		// is already inflated, and wait on cameraInited, which initCamera further down sets. If
		// the intent has neither extra, no call starts and callID stays 0.
		if(getIntent().hasExtra("uid"))
			startCall(getIntent().getIntExtra("uid", 0));
		else if(getIntent().hasExtra("from_id")){
			fromID=getIntent().getIntExtra("from_id", 0);
			startIncomingCall(getIntent().getIntExtra("call_id", 0));
		}
		setRequestedOrientation(Global.isTablet ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		contentView.addView(userInfoView);

		if(Global.supportsVoipVideo){
			previewSurface=new SurfaceView(this);
			float sw=getResources().getDisplayMetrics().widthPixels;
			float sh=getResources().getDisplayMetrics().heightPixels;
			// Sizes the preview at 11% of the screen diagonal, split at 53 degrees into roughly a
			// 3:4 box. Example: a 480x800 screen gives a diagonal of about 933 and 102.6 at 11%,
			// so pw=61 and ph=81. Tablets swap the two for landscape.
			double diag=Math.sqrt(sw*sw+sh*sh)*.11;
			double angle=53*Math.PI/180;
			int pw=(int)(Math.cos(angle)*diag);
			int ph=(int)(Math.sin(angle)*diag);
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams((int)Global.scale(Global.isTablet ? ph : pw), (int)Global.scale(Global.isTablet ? pw : ph));
			previewSurface.setLayoutParams(lp);
			// Before Honeycomb, a SurfaceView that shows the camera preview needs the push-buffers
			// surface type.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
				previewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			previewSurface.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					focusCamera();
				}
			});
			previewWrap=new FrameLayout(this);
			previewWrap.addView(previewSurface);
			lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin=(int)Global.scale(69);
			lp.leftMargin=(int)Global.scale(4);
			lp.gravity=Gravity.BOTTOM;
			previewWrap.setLayoutParams(lp);
			previewWrap.setBackgroundResource(R.drawable.bg_call_my_video);
			contentView.addView(previewWrap);
			// The wrapper is created even when the camera starts off, so the camera button can
			// show it later.
			if(camEnabled)
				initCamera();
			else
				previewWrap.setVisibility(View.GONE);
		}

		if(canPlayVideo){
			glSurface=new GLSurfaceView(this);
			videoOut=new VideoOutput(glSurface);
			// Deferred with post so the window has been laid out and getGlobalVisibleRect returns
			// the real size. The view gets a 4:3 box: on a phone 480 wide it is 480x360, and on a
			// tablet the width is 1.333 times the height. Index 0 puts the view behind every
			// overlay.
			contentView.post(new Runnable() {
				@Override
				public void run() {
					Rect rect=new Rect();
					getWindow().getDecorView().getGlobalVisibleRect(rect);
					FrameLayout.LayoutParams lp;
					int scrWidth=rect.width();
					int scrHeight=rect.height();
					if(Global.isTablet)
						lp=new FrameLayout.LayoutParams((int)(1.333f*scrHeight), FrameLayout.LayoutParams.MATCH_PARENT);
					else
						lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(scrWidth/1.333f));
					lp.gravity=Gravity.CENTER;
					glSurface.setLayoutParams(lp);
					contentView.addView(glSurface, 0);
				}
			});
			// Stays hidden until onInVideoStarted or onCamera(true) shows it.
			glSurface.setVisibility(View.INVISIBLE);
		}

		PowerManager mgr=(PowerManager)getSystemService(POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the screen stays bright only while the
		// call is in the foreground.
		wakeLock=mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "vk_videocall");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		((TextView)userInfoView.findViewById(R.id.call_user_name)).setText(getIntent().getStringExtra("user_name"));
		userInfoView.findViewById(R.id.call_user_photo).setTag(getIntent().getStringExtra("user_photo"));
		new ImageLoader().add((ImageView)userInfoView.findViewById(R.id.call_user_photo), false, 0).start();

		bottomBar=new LinearLayout(this);
		// 0x80000000 is black at half opacity, so the video stays visible behind both bars.
		bottomBar.setBackgroundColor(0x80000000);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.BOTTOM;
		bottomBar.setLayoutParams(lp);
		endBtn=new Button(this);
		endBtn.setText(R.string.call_end);
		LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(Global.scale(213), FrameLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		lp2.bottomMargin=lp2.topMargin=(int)Global.scale(10);
		endBtn.setLayoutParams(lp2);
		endBtn.setBackgroundResource(R.drawable.btn_call_red2);
		endBtn.setTypeface(Global.boldFont);
		endBtn.setTextColor(0xffffffff);
		endBtn.setShadowLayer(1, 0, 1, 0xff000000);
		endBtn.setTextSize(14);
		bottomBar.addView(endBtn);
		bottomBar.setGravity(Gravity.CENTER);
		// finish is overridden below, so this button also resets audio, releases the camera and
		// ends the call.
		endBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		contentView.addView(bottomBar);

		AudioManager amgr=(AudioManager)getSystemService(AUDIO_SERVICE);

		topBar=new LinearLayout(this);
		topBar.setBackgroundColor(0x80000000);
		lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)Global.scale(65));
		lp.gravity=Gravity.TOP;
		topBar.setLayoutParams(lp);
		contentView.addView(topBar);

		// One weight-1 LayoutParams is shared by the four buttons, which splits the top bar
		// equally among the visible ones.
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp1.weight=1;

		btnMicIcon=new ImageView(this);
		btnMicIcon.setImageResource(R.drawable.ic_call_mic_disabled);
		btnMicIcon.setScaleType(ImageView.ScaleType.CENTER);
		btnMicIcon.setClickable(false);
		btnMic=new FrameLayout(this);
		// The _s background marks an active state. The mic button mirrors the system mute state,
		// and the camera button uses _s when the camera is off.
		btnMic.setBackgroundResource(amgr.isMicrophoneMute() ? R.drawable.photo_btn_highlight_s : R.drawable.photo_btn_highlight);
		btnMic.setLayoutParams(lp1);
		btnMic.addView(btnMicIcon);
		topBar.addView(btnMic);

		btnCamIcon=new ImageView(this);
		btnCamIcon.setImageResource(R.drawable.ic_call_cam_disabled);
		btnCamIcon.setScaleType(ImageView.ScaleType.CENTER);
		btnCamIcon.setClickable(false);
		btnCam=new FrameLayout(this);
		btnCam.setLayoutParams(lp1);
		btnCam.setBackgroundResource(camEnabled ? R.drawable.photo_btn_highlight : R.drawable.photo_btn_highlight_s);
		btnCam.addView(btnCamIcon);
		topBar.addView(btnCam);

		btnSpeakerIcon=new ImageView(this);
		btnSpeakerIcon.setImageResource(R.drawable.ic_call_speaker);
		btnSpeakerIcon.setScaleType(ImageView.ScaleType.CENTER);
		btnSpeakerIcon.setClickable(false);
		btnSpeaker=new FrameLayout(this);
		btnSpeaker.setLayoutParams(lp1);
		// The speaker button starts highlighted for video calls, matching the speaker flag set
		// from camEnabled above, not the system speakerphone state.
		btnSpeaker.setBackgroundResource(camEnabled ? R.drawable.photo_btn_highlight_s : R.drawable.photo_btn_highlight);
		btnSpeaker.addView(btnSpeakerIcon);
		topBar.addView(btnSpeaker);

		btnSwitchCamIcon=new ImageView(this);
		btnSwitchCamIcon.setImageResource(R.drawable.ic_call_switch_cam);
		btnSwitchCamIcon.setScaleType(ImageView.ScaleType.CENTER);
		btnSwitchCamIcon.setClickable(false);
		btnSwitchCam=new FrameLayout(this);
		btnSwitchCam.setLayoutParams(lp1);
		btnSwitchCam.addView(btnSwitchCamIcon);
		btnSwitchCam.setBackgroundResource(R.drawable.photo_btn_highlight);
		topBar.addView(btnSwitchCam);

		if(!Global.supportsVoipVideo) {
			btnCam.setVisibility(View.GONE);
			btnSwitchCam.setVisibility(View.GONE);
		}

		btnSwitchCam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchCamera();
			}
		});
		btnMic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
				am.setMicrophoneMute(!am.isMicrophoneMute());
				btnMic.setBackgroundResource(am.isMicrophoneMute() ? R.drawable.photo_btn_highlight_s : R.drawable.photo_btn_highlight);
			}
		});
		btnSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
				am.setSpeakerphoneOn(!am.isSpeakerphoneOn());
				btnSpeaker.setBackgroundResource(am.isSpeakerphoneOn() ? R.drawable.photo_btn_highlight_s : R.drawable.photo_btn_highlight);
			}
		});
		btnCam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops clicks while a previous toggle's VoipSetDevices request is pending. Both
				// of that request's callbacks clear the block.
				if(canSetCamera){
					canSetCamera=false;
				}else{
					return;
				}
				if(camEnabled){
					if(client!=null)
						client.disableCamera();
					// If cam is already null, the exception is swallowed and turning the camera
					// off still finishes.
					try{
						cam.stopPreview();
						cam.release();
						cam=null;
					}catch(Exception x){}
					previewWrap.setVisibility(View.GONE);
					// Besides GONE, the wrapper is shifted 9000 pixels off screen. The matching
					// +9000 when the camera turns back on restores the place where DragView left
					// it.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
						previewWrap.setTranslationX(previewWrap.getTranslationX()-9000);
					camEnabled=false;
				}else{
					// camEnabled is set only after initCamera. This matters when the call started
					// voice-only: initCamera's first-time branch hands the camera to the client
					// only while camEnabled is still false.
					initCamera();
					camEnabled=true;
					previewWrap.setVisibility(View.VISIBLE);
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
						previewWrap.setTranslationX(previewWrap.getTranslationX()+9000);
				}
				// Tells the server the new camera state. The button is released whether the
				// request succeeds or fails.
				new VoipSetDevices(callID, fromID, camEnabled).setCallback(new VoipSetDevices.Callback() {
					@Override
					public void success() {
						canSetCamera=true;
					}

					@Override
					public void fail(int ecode, String emsg) {
						canSetCamera=true;
					}
				}).exec();
				btnCam.setBackgroundResource(camEnabled ? R.drawable.photo_btn_highlight : R.drawable.photo_btn_highlight_s);
			}
		});

		if(canPlayVideo){
			orientListener=new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					// -1 is OrientationEventListener's value for a device lying flat, when the
					// angle is unknown.
					if(orientation==-1)
						return;
					int newOrient=-1;
					// Buckets the angle: above 315 or below 45 gives 0, 230 to 314 gives 270, 135
					// to 229 gives 180, and 45 to 134 gives 90. For example, 300 gives 270.
					// Exactly 315 fits no bucket, leaves -1 and is ignored.
					if(orientation>315 || orientation<45){
						newOrient=0;
					}else if(orientation<315 && orientation>=230){
						newOrient=270;
					}else if(orientation<230 && orientation>=135){
						newOrient=180;
					}else if(orientation<135 && orientation>=45){
						newOrient=90;
					}
					// A change counts only if the bucket differs and at least 500 ms have passed
					// since the last accepted change, which stops flicker near a bucket edge.
					if(newOrient!=-1 && currentOrientation!=newOrient && System.currentTimeMillis()-lastOrientationChange>500){
						lastOrientationChange=System.currentTimeMillis();
						orientationChanged(newOrient, currentOrientation);
						currentOrientation=newOrient;
					}
				}
			};
			orientListener.enable();
		}

		SensorManager sm=(SensorManager)getSystemService(SENSOR_SERVICE);
		proximitySensor=sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if(proximitySensor!=null)
			sm.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		if(Global.supportsVoipVideo && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			DragView dv=new DragView(this);
			contentView.addView(dv);
		}

		Intent intent=getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification ntf=new Notification(android.R.drawable.stat_sys_phone_call, null, 0);
		ntf.setLatestEventInfo(this, getResources().getString(R.string.call_active), getIntent().getStringExtra("user_name"), PendingIntent.getActivity(this, 0, intent, 0));
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, ntf);
	}

	private boolean detectOpenGLES20(){
		ActivityManager am=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ConfigurationInfo info=am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0.
		return info.reqGlEsVersion>=0x20000;
	}

	/**
	 * Sends the new rotation to the remote side, then, on the UI thread, turns the button icons
	 * against the device rotation and refits the incoming video. A device at 90 maps the icons to
	 * -90 and one at 270 maps them to 90, so going from 0 to 90 animates the icons from 0 to -90.
	 * setFillAfter keeps the final angle after the animation ends.
	 */
	private void orientationChanged(final int newOrient, final int prevOrient){
		sendOnRotate(newOrient);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int orient=newOrient;
				int origOrient=prevOrient;
				Log.d("vk", "Rotate "+prevOrient+"->"+newOrient);
				if(prevOrient==0 && newOrient==270)
					orient=-90;
				if(prevOrient==270 && newOrient==0)
					origOrient=-90;
				if(newOrient==270)
					orient=90;
				if(newOrient==90)
					orient=-90;
				if(prevOrient==270)
					origOrient=90;
				if(prevOrient==90)
					origOrient=-90;
				RotateAnimation ra=new RotateAnimation(origOrient, orient, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
				ra.setDuration(200);
				ra.setFillAfter(true);
				btnMicIcon.startAnimation(ra);
				btnCamIcon.startAnimation(ra);
				btnSpeakerIcon.startAnimation(ra);
				btnSwitchCamIcon.startAnimation(ra);
				updateVideoOrientation(newOrient);
			}
		});
	}

	/**
	 * Reports this device's rotation on the published stream. It does nothing until publish has
	 * set upStreamID.
	 */
	private void sendOnRotate(int rotate){
		if(upStreamID!=0){
			// Tablets shift the value by -90 and wrap it, so 0 becomes 270.
			if(Global.isTablet){
				rotate-=90;
				while(rotate<0)
					rotate+=360;
			}
			// With the back camera, 0 and 180 are swapped: a phone at 0 sends 180. Send failures
			// are ignored.
			if(!useFrontCamera && (rotate==0 || rotate==180))
				rotate=(rotate+180)%360;
			rotate%=360;
			Log.d("vk", "onRotate -> "+rotate);
			try{
				client.send("onRotate", upStreamID, rotate);
			}catch(Exception x){}
		}
	}

	/**
	 * Fits the GL view to the incoming video and sets its frame rotation. Exceptions are
	 * swallowed, which also covers the case where video views were never created because
	 * canPlayVideo is false.
	 */
	private void updateVideoOrientation(int ourOrientation){
		try{
			boolean inVert=incomingOrientation==0 || incomingOrientation==180;
			boolean selfVert=ourOrientation==0 || ourOrientation==180;
			// If both sides are upright or both are sideways, the box is tall: on a phone 480 wide
			// the height becomes 640. Otherwise it is wide, 480/1.333=360. On tablets the width is
			// adjusted the same way.
			if(inVert==selfVert){
				FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)glSurface.getLayoutParams();
				if(Global.isTablet)
					lp.width=(int)(contentView.getHeight()/1.333f);
				else
					lp.height=(int)(contentView.getWidth()*1.333f);
				glSurface.setLayoutParams(lp);
			}else{
				FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)glSurface.getLayoutParams();
				if(Global.isTablet)
					lp.width=(int)(contentView.getHeight()*1.333f);
				else
					lp.height=(int)(contentView.getWidth()/1.333f);
				glSurface.setLayoutParams(lp);
			}
			// Example on a phone: ours 0 and incoming 180 give 0-180-90=-270, which wraps to 90.
			int orient=ourOrientation-incomingOrientation+(Global.isTablet ? 90 : -90);
			while(orient<0)
				orient+=360;
			orient%=360;
			Log.d("vk", "setting video orientation to "+orient);
			videoOut.setFrameOrientation(orient);
		}catch(Exception x){}
	}

	/**
	 * Places an outgoing call on a worker thread where every Voip* request blocks. On VoipInit
	 * failure, fail schedules finish and client stays null, so the thread returns early. The
	 * success path connects inside the callback, which is why client is checked after execSync.
	 */
	public void startCall(final int uid){
		((TextView)userInfoView.findViewById(R.id.call_state)).setText(R.string.call_state_initing);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 1. Init voip
				new VoipInit().setCallback(new VoipInit.Callback() {
					@Override
					public void success(String _server, String param1, String param2) {
						server=_server;
						connectParam1=param1;
						connectParam2=param2;
						// 2. Обновить УИ
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView)userInfoView.findViewById(R.id.call_state)).setText(R.string.call_state_connecting);
							}
						});
						// 3. Подключение к медиасерверу
						connect(server, param1, param2);
					}

					@Override
					public void fail(int ecode, String emsg) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				}).execSync();
				if(client==null)
					return;
				// 4. Инициализация камеры
				if(camEnabled){
					// Waits for initCamera on the UI thread to set cameraInited, or to fail, before
					// the camera is handed to the client.
					while(!cameraInited && !cameraInitFailed){
						try{
							Thread.sleep(10);
						} catch (Exception x){}
					}
					if(cameraInited)
						client.setCamera(cam);
				}
				// 5. Звонок
				new VoipStart(uid).setCallback(new VoipStart.Callback() {
					@Override
					public void success(int _callID, String _upStream) {
						callID=_callID;
						upStream=_upStream;
					}

					@Override
					public void fail(int ecode, String emsg) {
					}
				}).execSync();
				// .. Waiting for reply, receive streams names, play, publish..
				// .. Or receive hangup
				while(true){
					new VoipPing(callID).setCallback(new VoipPing.Callback() {
						@Override
						public void success() {

						}

						@Override
						public void fail(int ecode, String emsg) {

						}

						@Override
						public void onReceived() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((TextView)userInfoView.findViewById(R.id.call_state)).setText(R.string.call_state_waiting_reply);
								}
							});
						}

						@Override
						public void onReply(String _downStream) {
							// Runs when the callee answers: starts the timer, reports devices,
							// plays the remote stream and publishes our own. The 500 ms sleep
							// gives publish's thread time to set upStreamID, since sendOnRotate
							// sends nothing while it is 0.
							startTimer();
							new VoipSetDevices(callID, fromID, camEnabled).execSync();
							downStream=_downStream;
							play(downStream);
							publish(upStream);
							replied=true;
							pingInterval=5000;
							try{Thread.sleep(500);}catch(Exception x){}
							sendOnRotate(currentOrientation);
							if(!canPlayVideo)
								sendVideoNotSupported();
						}

						@Override
						public void onHangup() {
							Intent intent=new Intent(CallActivity.this, NewsWidget.class);
							intent.setAction("ShowError");
							// downStream is set only in onReply, so null here means the call was
							// never answered and the declined text is shown.
							intent.putExtra("err_text", getResources().getString(downStream==null ? R.string.call_declined : R.string.call_hangup));
							sendBroadcast(intent);
							finish();
						}

						@Override
						public void onCamera(final boolean available) {
							// Swaps between the remote video and the contact card as the remote
							// camera turns on or off.
							if(canPlayVideo)
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(glSurface!=null)
											glSurface.setVisibility(available ? View.VISIBLE : View.GONE);
										userInfoView.setVisibility(available ? View.GONE : View.VISIBLE);
									}
								});
						}
					}).execSync();
					try{Thread.sleep(pingInterval);}catch(Exception x){}
				}
			}
		}).start();
	}

	/**
	 * Answers an incoming call on a worker thread. VoipReply supplies the server, both stream
	 * names and the connect parameters, and the first connect parameter is built as "u" plus our
	 * uid. The camera wait happens inside the callback, before publish, so the camera is ready
	 * before our stream is published. After that, the flow matches the answered part of startCall,
	 * with a fixed 5-second ping.
	 */
	public void startIncomingCall(int id){
		callID=id;
		replied=true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 1. Reply
				new VoipReply(callID, fromID).setCallback(new VoipReply.Callback() {
					@Override
					public void success(String _server, String _upStream, String _downStream, String params) {
						server=_server;
						connectParam1="u"+Global.uid;
						connectParam2=params;
						upStream=_upStream;
						downStream=_downStream;
						connect(_server, "u"+Global.uid, params);
						if(camEnabled){
							while(!cameraInited && !cameraInitFailed){
								try{
									Thread.sleep(10);
								} catch (Exception x){}
							}
						}
						publish(_upStream);
						play(_downStream);
					}

					@Override
					public void fail(int ecode, String emsg) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				}).execSync();
				// client stays null if VoipReply failed, in which case finish has already been
				// scheduled.
				if(client==null)
					return;
				startTimer();
				// 2. Play video etc
				if(camEnabled && cameraInited)
					client.setCamera(cam);
				new VoipSetDevices(callID, fromID, camEnabled).execSync();
				sendOnRotate(currentOrientation);
				if(!canPlayVideo)
					sendVideoNotSupported();
				// .. Wait for hang up
				while(true){
					new VoipPing(callID).setCallback(new VoipPing.Callback() {
						@Override
						public void success() {

						}

						@Override
						public void fail(int ecode, String emsg) {

						}

						@Override
						public void onReceived() {
						}

						@Override
						public void onReply(String _downStream) {

						}

						@Override
						public void onHangup() {
							Intent intent=new Intent(CallActivity.this, NewsWidget.class);
							intent.setAction("ShowError");
							intent.putExtra("err_text", getResources().getString(R.string.call_hangup));
							sendBroadcast(intent);
							finish();
						}

						@Override
						public void onCamera(final boolean available) {
							if(canPlayVideo)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(glSurface!=null)
										glSurface.setVisibility(available ? View.VISIBLE : View.GONE);
									userInfoView.setVisibility(available ? View.GONE : View.VISIBLE);
								}
							});
						}
					}).execSync();
					try{Thread.sleep(5000);}catch(Exception x){}
				}
			}
		}).start();
	}

	/**
	 * Shows elapsed call time as minutes and seconds. Example: 125 s gives m=2 and s=5, displayed
	 * as "2:05". Refreshing every 500 ms keeps the display at most half a second behind, and the
	 * runnable keeps rescheduling itself for as long as the view exists.
	 */
	private void startTimer(){
		callStartTime=System.currentTimeMillis();
		userInfoView.post(new Runnable() {
			@Override
			public void run() {
				((TextView)userInfoView.findViewById(R.id.call_state)).setText("0:00");
			}
		});
		userInfoView.postDelayed(new Runnable() {
			@Override
			public void run() {
				int t=(int)((System.currentTimeMillis()-callStartTime)/1000);
				int s=t%60;
				int m=t/60;
				((TextView)userInfoView.findViewById(R.id.call_state)).setText(String.format("%d:%02d", m, s));
				userInfoView.postDelayed(this, 500);
			}
		}, 500);
	}

	/**
	 * -1 returns brightness to the system setting, and 0.01 nearly darkens the panel. The content
	 * view is hidden along with the dim.
	 */
	private void setScreenOn(boolean value){
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		if(value)
			layout.screenBrightness = -1F;
		else
			layout.screenBrightness = 0.01F;
		getWindow().setAttributes(layout);
		contentView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows a toast and may be called from any thread, because it posts to the UI thread.
	 */
	public void showMsg(final String text){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CallActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Full-size invisible overlay, added after the other views so it receives touches first, that
	 * lets the user drag the self-preview. It has no children, so onLayout has nothing to place.
	 */
	private class DragView extends FrameLayout{
		private float dragX, dragY;
		private float stx, sty;
		private boolean dragging=false, started=false, click=false;
		private float touchslop;
		public DragView(Context c){
			super(c);
			setWillNotDraw(true);
			touchslop= ViewConfiguration.get(c).getScaledTouchSlop();
		}

		@Override
		public void onLayout(boolean changed, int left, int top, int right, int bottom) {

		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// getX and getY include translation, so the hit box follows the preview wherever it
			// has been dragged.
			return ev.getAction()==MotionEvent.ACTION_DOWN && ev.getX()>previewWrap.getX() && ev.getY()>previewWrap.getY() && ev.getX()<previewWrap.getX()+previewWrap.getWidth() && ev.getY()<previewWrap.getY()+previewWrap.getHeight();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Returning false for a down outside the preview means this view gets no further
			// events for that gesture, so the buttons underneath still work.
			if(ev.getAction()==MotionEvent.ACTION_DOWN && ev.getX()>previewWrap.getX() && ev.getY()>previewWrap.getY() && ev.getX()<previewWrap.getX()+previewWrap.getWidth() && ev.getY()<previewWrap.getY()+previewWrap.getHeight()){
				dragX=ev.getX();
				dragY=ev.getY();
				stx=previewWrap.getTranslationX();
				sty=previewWrap.getTranslationY();
				started=true;
				click=true;
				return true;
			}
			// Movement must pass the system touch slop before a drag starts. Without a drag, the
			// lift in the last branch counts as a tap and focuses the camera.
			if(!dragging && started && ev.getAction()==MotionEvent.ACTION_MOVE && (Math.abs(dragX-ev.getX())>touchslop || Math.abs(dragY-ev.getY())>touchslop)){
				dragging=true;
				click=false;
				return true;
			}
			if(dragging && ev.getAction()==MotionEvent.ACTION_MOVE){
				// X is clamped between 0 and the width minus the preview minus a small margin. Y
				// is clamped between 0 and minus the space left between the bars. Example: height
				// 800, bars 65 and 70, preview 90 give a lowest value of -575.
				previewWrap.setTranslationX(Math.min(Math.max(ev.getX()-dragX+stx, 0), getWidth()-previewWrap.getWidth()-Global.scale(7)));
				previewWrap.setTranslationY(Math.min(Math.max(ev.getY()-dragY+sty, -(getHeight()-topBar.getHeight()-bottomBar.getHeight()-previewWrap.getHeight())), 0));
				return true;
			}
			if(dragging & ev.getAction()==MotionEvent.ACTION_UP){
				previewWrap.setTranslationX(Math.min(Math.max(ev.getX()-dragX+stx, 0), getWidth()-previewWrap.getWidth()-Global.scale(7)));
				previewWrap.setTranslationY(Math.min(Math.max(ev.getY()-dragY+sty, -(getHeight()-topBar.getHeight()-bottomBar.getHeight()-previewWrap.getHeight())), 0));
				dragging=false;
				started=false;
				return true;
			}
			if(!dragging && started && ev.getAction()==MotionEvent.ACTION_UP){
				previewSurface.performClick();
				started=false;
				return true;
			}
			return false;
		}
	}

	/**
	 * Opens the camera facing useFrontCamera; if several match, the last one is used, and if none
	 * match, camera 0 is used. Preview frames are 320x240, at 15 fps when supported. Phones rotate
	 * the display 90 degrees for portrait. Any failure sets cameraInitFailed, which releases the
	 * waiting call threads, and shows a toast.
	 */
	public void initCamera(){
		int camID=0;
		Log.d("vk", Camera.getNumberOfCameras()+" cams");
		for(int i=0;i<Camera.getNumberOfCameras();i++){
			Camera.CameraInfo info=new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if(info.facing==(useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)){
				camID=i;
			}
		}
		try{
			cam=Camera.open(camID);
			if(!Global.isTablet)
				cam.setDisplayOrientation(90);
			Camera.Parameters cparams=cam.getParameters();
			cparams.setPreviewSize(320, 240);
			List<Integer> fps=cparams.getSupportedPreviewFrameRates();
			if(fps.contains(15))
				cparams.setPreviewFrameRate(15);
			cam.setParameters(cparams);
			if(cameraInitFirstTime){
				previewSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						Log.d("vk", "cam open");
						try{
							cam.setPreviewDisplay(holder);
							Log.d("vk", "cam set preview");
						} catch (IOException e) {
							Log.w("vk", e);
						}
						cam.startPreview();
						Log.d("vk", "cam start preview");
					}

					@Override
					public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

					}

					@Override
					public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

					}
				});
				cameraInitFirstTime=false;
				// At startup camEnabled is true, and the call threads hand the camera over after
				// their wait. This branch covers a camera first turned on from the button during a
				// voice-only call.
				if(!camEnabled && client!=null)
					client.setCamera(cam);
			}else{
				cam.setPreviewDisplay(previewSurface.getHolder());
				cam.startPreview();
				if(client!=null)
					client.setCamera(cam);
			}
			cameraInited=true;
		}catch(Exception x){
			cameraInitFailed=true;
			Toast.makeText(this, "Error initializing camera: "+x.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Needs at least two cameras. With the camera off, it only flips which camera the next
	 * initCamera opens. Otherwise it reopens the camera through initCamera's second branch and
	 * resends the rotation, because the back camera swaps 0 and 180.
	 */
	public void switchCamera(){
		if(Camera.getNumberOfCameras()<2)
			return;
		if(!camEnabled){
			useFrontCamera=!useFrontCamera;
		}else{
			if(cam!=null){
				try{
					cam.stopPreview();
					cam.release();
				}catch(Exception x){}
			}
			useFrontCamera=!useFrontCamera;
			initCamera();
			sendOnRotate(currentOrientation);
		}
	}

	/**
	 * Replaces client on every call. The listener is set before connecting so RPC callbacks reach
	 * this activity. Connection errors are only logged.
	 */
	public void connect(String host, String p1, String p2){
		client=new RTMPClient();
		client.setRPCListener(this);
		try{
			client.connect(host, p1, p2);
		}catch(Exception x){
			Log.w("vk_RTMP", x);
		}
	}

	public void play(final String stream){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Index 1 of the createStream result holds the new stream id as a Double, the
					// AMF number type. The request runs on its own thread so the caller does not
					// block.
					Object[] res=client.invoke("createStream", 0, 3, new Object[]{null});
					client.play(stream, (int)((Double)res[1]).doubleValue());
				}catch(Exception x){
					Log.w("vk_RTMP", x);
				}
			}
		}).start();
	}

	public void publish(final String stream){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Log.i("vk_RTMP", "publishing stream "+stream);
					Object[] res=client.invoke("createStream", 0, 3, new Object[]{null});
					// Publishes our stream and stores its id in upStreamID, which enables
					// sendOnRotate and sendVideoNotSupported.
					client.publish(stream, upStreamID=(int)((Double)res[1]).doubleValue());
				}catch(Exception x){
					Log.w("vk_RTMP", x);
				}
			}
		}).start();
	}

	public void onResume(){
		super.onResume();
		// Paired with the release in onPause.
		wakeLock.acquire();
		Log.d("vk", "on resume, "+paused);
		// onPause turned the camera off but left camEnabled true as a marker. Clearing it makes
		// the click turn the camera back on.
		if(paused && camEnabled){
			camEnabled=false;
			btnCam.performClick();
		}
		paused=false;
	}

	public void onPause(){
		super.onPause();
		wakeLock.release();
		paused=true;
		if(camEnabled){
			// performClick runs the toggle right away, releasing the camera and clearing
			// camEnabled. Setting it back to true records that the camera was on before the pause.
			btnCam.performClick();
			camEnabled=true;
		}
	}

	/**
	 * Cancels the call notification and closes the screen through super.finish, because this
	 * class's finish calls hangup. With no callID it exits at once. Otherwise it sends VoipHangup
	 * on a new thread and, whether that succeeds or fails, disconnects and exits the process.
	 */
	private void hangup(){
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.finish();
		if(callID==0){
			System.exit(0);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				new VoipHangup(callID, fromID, replied ? VoipHangup.REASON_USER_REPLIED : VoipHangup.REASON_USER_NOT_REPLIED).setCallback(new VoipHangup.Callback() {
					@Override
					public void success() {
						if(client!=null)
							client.disconnect();
						System.exit(0);
					}

					@Override
					public void fail(int ecode, String emsg) {
						if(client!=null)
							client.disconnect();
						System.exit(0);
					}
				}).execSync();
			}
		}).start();
	}

	private void focusCamera(){
		if(cam!=null){
			cam.autoFocus(null);
		}
	}

	/**
	 * Undoes the speaker, mute and audio-mode changes made during the call. If the camera is null
	 * or already released, the exception is only logged.
	 */
	public void finish(){
		AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
		am.setSpeakerphoneOn(false);
		am.setMicrophoneMute(false);
		am.setMode(AudioManager.MODE_NORMAL);
		hangup();
		try{
			cam.stopPreview();
			cam.release();
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	public void onDestroy(){
		super.onDestroy();
		// Stops orientation callbacks once the activity is destroyed.
		if(orientListener!=null)
			orientListener.disable();
	}
	
	@Override
	public void onCommand(String methodName, Object[] args) {
		if("onRotate".equals(methodName)){
			final int orient=(int)((Double)args[0]).doubleValue();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					incomingOrientation=orient;
					// Phones swap a remote 0 and 180, and tablets swap 90 and 270, before the
					// value is used in updateVideoOrientation. Example: a phone receiving 0 stores
					// 180.
					if(!Global.isTablet && (incomingOrientation==180 || incomingOrientation==0))
						incomingOrientation=(incomingOrientation+180)%360;
					if(Global.isTablet && (incomingOrientation==90 || incomingOrientation==270))
						incomingOrientation=(incomingOrientation+180)%360;
					updateVideoOrientation(currentOrientation);
				}
			});
		}
		if("disableVideo".equals(methodName)){
			// The remote side cannot show video, so our camera stops. The camera and switch
			// buttons fade to 50% and are disabled, and setFillAfter keeps them faded.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(client!=null)
						client.disableCamera();
					try{
						cam.stopPreview();
						cam.release();
						cam=null;
					}catch(Exception x){}
					previewWrap.setVisibility(View.GONE);
					camEnabled=false;
					AlphaAnimation aa=new AlphaAnimation(1, 0.5f);
					aa.setDuration(250);
					aa.setFillAfter(true);
					btnCam.startAnimation(aa);
					btnSwitchCam.startAnimation(aa);
					btnCam.setEnabled(false);
					btnSwitchCam.setEnabled(false);
					btnSwitchCam.setBackgroundResource(0);
				}
			});
		}
	}

	@Override
	public void onConnectionSuddenlyClosed() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e("vk", "Connection suddenly closed, reconnecting!");
				client.releaseStreams();
				connect(server, connectParam1, connectParam2);
				publish(upStream);
				play(downStream);
				client.setCamera(cam);
			}
		}).start();
	}

	/**
	 * Tells the remote side on our published stream that this device cannot show video, which the
	 * remote handles as disableVideo in onCommand. Failures are ignored.
	 */
	private void sendVideoNotSupported(){
		try{
			client.send("disableVideo", upStreamID);
		}catch(Exception x){}
	}

	@Override
	public void onInVideoStarted() {
		if(glSurface!=null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					glSurface.setVisibility(View.VISIBLE);
					userInfoView.setVisibility(View.GONE);
				}
			});
		}
	}
}
