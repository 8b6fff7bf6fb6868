/*
 * Runs a tablet shell: a side menu next to a content area, where child activities run inside this
 * window through the LocalActivityManager. Below API level 11 their decor views are added straight
 * into contentWrap; from 11 each is wrapped in an ActivityFragment. Menu picks go to showActivity
 * with a tab id, so named tabs are reused and "tmp" is one-off, while startActivityInFragment
 * pushes screens onto the fragment back stack. Orientation decides whether the menu is docked
 * (landscape) or opened as a popup dialog under an anchor view. onCreate shows news or starts
 * login for result 100, and onResume re-reads preferences after showSettings.
 */
package com.syvitix.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;

import org.acra.ErrorReporter;

public class TabletMainActivity extends ActivityGroup {
    /**
     * Static, so it lasts across instances in the process; the first onResume skips the counter
     * update and clears it.
     */
    private static boolean firstRun = true;
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static TabletMainActivity lastInstance;
    /**
     * True between onResume and onPause.
     */
    public static boolean isActive=false;
	private MenuListView menu;
	private WebView webView;
	private LinearLayout contentView;
	/**
	 * Decor views of child activities that are attached to contentWrap, used only below API 11;
	 * switching tabs toggles their visibility.
	 */
	private ArrayList<View> contentViews=new ArrayList<View>();
	private FrameLayout contentWrap, menuWrap;
	private View menuShadowView;
	/**
	 * Decor view of the current "tmp" activity below API 11; the next showActivity removes it and
	 * destroys its activity.
	 */
	private View tempActivityView;
	/**
	 * enableC2DM as it was when showSettings ran, compared in onResume to decide whether to start
	 * or stop.
	 */
	private boolean prevC2DM=false;
	private boolean inSettings=false;
	/**
	 * Id of contentWrap, so fragment transactions can target it with replace.
	 */
	private static final int CONTENT_VIEW_ID=4932080;
	/**
	 * Tab fragments keyed by tab id and reused on reselect; "tmp" is never stored.
	 * ActivityFragment.onDestroy checks membership here to decide whether to destroy its activity.
	 */
	private HashMap<String, android.app.Fragment> tabs=new HashMap<String, android.app.Fragment>();
	private android.app.Fragment currentFragment=null;
	private static final int SETTINGS_REQUEST_CODE=103;
	private int lastOrientation=0;
	/**
	 * Incremented for each pushed screen to name its back stack entry ("b1", "b2", ...); rolled
	 * back only when a commit throws.
	 */
	private int backLevel=0;
	/**
	 * Tab that setTab could not show because showActivity threw; retried at the end of the next
	 * onResume.
	 */
	private String pendingTab=null;
	/**
	 * Non-null while the popup menu is showing; its dismiss listener sets it back to null.
	 */
	private Dialog popupMenuDlg;
	/**
	 * Foreground of contentWrap in docked mode. FrameLayout draws a foreground at its intrinsic
	 * size when a gravity is set, so this is a 1 px by 48 dp translucent white strip in the
	 * top-left corner.
	 */
	private ColorDrawable fgDrawable=new ColorDrawable(0x18ffffff){
		@Override
		public int getIntrinsicHeight() {
			return Global.scale(48);
		}
		@Override
		public int getIntrinsicWidth() {
			return 1;
		}
	};
	/**
	 * In dp, passed through Global.scale wherever it is used.
	 */
	private int menuWidth=300;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView=new LinearLayout(this);
        contentView.setOrientation(LinearLayout.HORIZONTAL);
        menu=new MenuListView(this);
        menu.itemPadding=4;
        // ds is the scaled 300; df is the longer screen side in pixels. menuWidth drops to 250
        // when df is over a quarter of ds, e.g. ds 450 px gives a 112.5 px threshold.
        float ds=Global.scale(300);
        float df=Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        if(df/ds>0.25f)
        	menuWidth=250;
        // switchMenuMode sets the same params again whenever the menu is docked.
        menu.setLayoutParams(new LinearLayout.LayoutParams(Global.scale(menuWidth), ViewGroup.LayoutParams.FILL_PARENT));
        menu.list.setHighlightAfterClick(false);
        menuWrap=new FrameLayout(this);
        menuWrap.addView(menu);
        // 16 dp shadow pinned to the right edge of menuWrap, drawn over the menu's edge because it
        // is added after it; hidden in popup mode.
        View shadowView=new View(this);
        menuShadowView=shadowView;
        FrameLayout.LayoutParams slp=new FrameLayout.LayoutParams(Global.scale(16), ViewGroup.LayoutParams.FILL_PARENT);
        slp.gravity=Gravity.RIGHT;
        shadowView.setLayoutParams(slp);
        shadowView.setBackgroundResource(R.drawable.left_shadow);
        menuWrap.addView(shadowView);
        contentView.addView(menuWrap);
        contentWrap=new FrameLayout(this);
        contentWrap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // The id is what showActivity and startActivityInFragment pass to transaction.replace.
        contentWrap.setId(CONTENT_VIEW_ID);
        contentView.addView(contentWrap);
        // Top-left gravity makes fgDrawable draw at its intrinsic size in that corner.
        contentWrap.setForegroundGravity(Gravity.TOP | Gravity.LEFT);
        setContentView(contentView);
        
        // Every callback first dismisses the popup, so a pick made in popup mode closes it.
        menu.setListener(new MenuListView.Listener(){
			@Override
			public void onMenuItemSelected(int id) {
				if(popupMenuDlg!=null)
					popupMenuDlg.dismiss();
				// Only non-negative ids, the content sections, are logged; negative ids are
				// actions.
				if(id>=0)
					Global.logStats("left_"+id);
				// Each section reuses a fixed tab id, so choosing it again returns to the existing
				// tab rather than a new one.
				switch(id){
				case -3:
					showSettings();
					return;
				case -1:
					exitApp();
					return;
				case -2:
					MainActivity.showAbout(TabletMainActivity.this);
					return;
				case 0:{
					Intent intent=new Intent(TabletMainActivity.this, WallActivity.class);
					intent.putExtra("wall_id", Global.uid);
					showActivity("mypage", intent);
					}
					return;
				case 1: {
					Intent intent=new Intent(TabletMainActivity.this, FriendsActivity.class);
					showActivity("friends", intent);
					}
					return;
				case 7:
					showActivity("news", new Intent(TabletMainActivity.this, NewsfeedActivity.class));
					return;
				case 2:{
					Intent intent=new Intent(TabletMainActivity.this, PhotoAlbumListActivity.class);
					intent.putExtra("uid", Global.uid);
					intent.putExtra("title", getResources().getString(R.string.albums));
					showActivity("photos", intent);
					}
					return;
				case 3:{
					Intent intent=new Intent(TabletMainActivity.this, VideoListActivity.class);
					intent.putExtra("uid", Global.uid);
					showActivity("videos", intent);
					}
					return;
				case 4:
					showActivity("audio", new Intent(TabletMainActivity.this, AudioListActivity.class));
					return;
				case 8:
					showActivity("fave", new Intent(TabletMainActivity.this, FaveActivity.class));
					return;
				case 6:{
					Intent intent=new Intent(TabletMainActivity.this, GroupsActivity.class);
					intent.putExtra("uid", Global.uid);
					showActivity("groups", intent);
					}
					return;
				case 5:
					showActivity("messages", new Intent(TabletMainActivity.this, DialogsActivity.class));
					return;
				// The reminder entry is pushed on the back stack over the current tab instead of
				// becoming a tab.
				case -2000000000:
					startActivityInFragment(MenuListView.reminderIntent);
					return;
				}
			}
			@Override
			public void onUserSelected(int id){
				if(popupMenuDlg!=null)
					popupMenuDlg.dismiss();
				Intent intent=new Intent(TabletMainActivity.this, WallActivity.class);
				intent.putExtra("wall_id", id);
				intent.putExtra("force_tabs", 1);
				// Profiles open as "tmp", so each one replaces the previous one-off screen.
				showActivity("tmp", intent);
				Global.logStats("left_friend");
			}
			@Override
			public void onCommunitySelected(int id){
				if(popupMenuDlg!=null)
					popupMenuDlg.dismiss();
				Intent intent=new Intent(TabletMainActivity.this, WallActivity.class);
				// Communities are opened with the id negated into wall_id.
				intent.putExtra("wall_id", -id);
				intent.putExtra("force_tabs", 1);
				showActivity("tmp", intent);
				Global.logStats("left_group");
			}
        });
        
        lastInstance = this;
    	// Logged in only when both sid and uid are stored and uid is positive; otherwise the login
    	// screen is started with request code 100.
    	SharedPreferences prefs=getApplicationContext().getSharedPreferences((String)null, MODE_PRIVATE);
        if (prefs.contains("sid") && prefs.contains("uid") && prefs.getInt("uid", 0)>0) {
          showActivity("news", new Intent(this, NewsfeedActivity.class));
  		  // Posted so it runs after the transaction that showActivity committed on API 11+.
  		  contentView.post(new Runnable(){
  			  public void run(){
  				NewsfeedActivity.sharedInstance.loadData();
  			  }
  		  });
  		// setTab acts only on "messages" and "friends".
  		if(getIntent().hasExtra("tab")){
  			String tab=getIntent().getStringExtra("tab");
  			setTab(tab);
  		}
  		
  		// Recorded so onConfigurationChanged switches the menu mode only on a real orientation
  		// change.
  		lastOrientation=getResources().getConfiguration().orientation;
  		Configuration cfg=getResources().getConfiguration();
  		switchMenuMode(cfg.orientation==Configuration.ORIENTATION_LANDSCAPE);
  		lastOrientation=cfg.orientation;
  		
  		contentView.setFocusable(true);
  		contentView.setFocusableInTouchMode(true);
  		// On API 14+, unless suppressed, warns when the system setting to always finish activities
  		// is 1; any exception reading it is ignored and no dialog is shown.
  		if(Build.VERSION.SDK_INT>=14){
  			prefs=getApplicationContext().getSharedPreferences((String)null, MODE_PRIVATE);
  			if(!prefs.contains("dont_show_destroy_acts")){
  				try{	  
  	  	  			int s=Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES);
  	  	  			if(s==1){
  	  	  				LinearLayout ll=new LinearLayout(this);
  	  	  				ll.setOrientation(LinearLayout.VERTICAL);
  	  					TextView tv=new TextView(this, null, android.R.style.TextAppearance_Theme_Dialog);
  	  	  				tv.setText(R.string.destroy_activities_warning);
  	  	  				int p=Global.scale(10);
  	  	  				tv.setPadding(p, p, p, p);
  	  	  				ll.addView(tv);
  	  	  				final CheckBox cb=new CheckBox(this);
  	  	  				cb.setText(R.string.dont_show_again);
  	  	  				ll.addView(cb);
  	  	  				ll.setPadding(p, 0, p, p);
  	  	  				ScrollView sv=new ScrollView(this);
  	  	  				sv.addView(ll);
  	  	  				
  	  	  				AlertDialog dlg=new AlertDialog.Builder(this).setTitle(R.string.warning).setView(sv).setIcon(android.R.drawable.ic_dialog_alert)
  	  	  					.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
							}
						}).setNegativeButton(R.string.close, null).show();
  	  	  				// Fires for either button or Back; the preference is saved only if the box
  	  	  				// is ticked.
  	  	  				dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
							@Override
							public void onDismiss(DialogInterface dialog) {
								if(cb.isChecked()){
					    	    	SharedPreferences prefs=getApplicationContext().getSharedPreferences((String)null, MODE_PRIVATE);	    	
					    	    	prefs.edit().putBoolean("dont_show_destroy_acts", true).commit();
								}
							}
  	  	  				});
  	  	  			}
  	  	  		}catch(Exception x){}
  			}
  	  		
  		}
        }else{
        	startActivityForResult(new Intent(this, AuthActivity.class), 100);
        }
    }

	/**
	 * Marks the intent as a tab root and shows it as the only content, reusing an existing tab
	 * when the id is known.
	 */
	public void showActivity(String id, Intent intent){
		intent.putExtra("_tab_root", true);
		// A random action makes each "tmp" intent differ from earlier ones under
		// Intent.filterEquals, which compares the action.
		if("tmp".equals(id) && intent.getAction()==null)
			intent.setAction(APIRequest.md5(""+new Random().nextLong()));
    	if(Integer.parseInt(Build.VERSION.SDK)<11){
    		LocalActivityManager mgr=getLocalActivityManager();
    		// Only one "tmp" activity exists at a time: the old one leaves the list and layout,
    		// and its activity is destroyed.
    		if(tempActivityView!=null){
    			contentViews.remove(tempActivityView);
				contentWrap.removeView(tempActivityView);
				mgr.destroyActivity("tmp", true);
				tempActivityView=null;
    		}
    		// Hide everything, then show or add the requested view.
    		for(View view:contentViews)
				view.setVisibility(View.GONE);
    		// Returns the window of the running activity with this id, or starts it.
    		Window wnd=mgr.startActivity(id, intent);
			View view=wnd.getDecorView();
			if("tmp".equals(id))
				tempActivityView=view;
    		// No parent means the view is new and must be added; otherwise it is already in
    		// contentWrap and is just shown.
    		if(view.getParent()==null){
				contentViews.add(view);
				contentWrap.addView(wnd.getDecorView());
			}else
				view.setVisibility(View.VISIBLE);
    		
    	}else{
	    	android.app.Fragment fragment;
	    	if(tabs.containsKey(id)){
	    		fragment=tabs.get(id);
	    	}else{
	    		// New fragments carry the intent in their arguments; "tmp" always gets a fresh
	    		// fragment.
	    		fragment=new ActivityFragment();
	    		Bundle args=new Bundle();
	    		args.putParcelable("intent", intent);
	    		fragment.setArguments(args);
	    		if(!"tmp".equals(id))
	    			tabs.put(id, fragment);
	    	}
	    	android.app.FragmentManager fm=getFragmentManager();
	    	// popBackStack is asynchronous, so the count stays fixed during the loop and one pop
	    	// is queued per entry, returning to the tab root.
	    	for(int i=0;i<fm.getBackStackEntryCount();i++)
    			fm.popBackStack();
	    	
	    	// Re-selecting the visible fragment does nothing, so its activity isn't restarted.
	    	if(fragment!=currentFragment){
	    		android.app.FragmentTransaction transaction=getFragmentManager().beginTransaction();
	    		// The replaced fragment is destroyed; if it is in tabs, its onDestroy leaves its
	    		// activity running.
	    		transaction.replace(CONTENT_VIEW_ID, fragment);
	    		transaction.commit();
				currentFragment=fragment;
				contentView.requestFocus();
	    	}
    	}
	}
	
	/**
	 * Pushes a child activity over the current content with a back entry; below API 11 it is a
	 * normal startActivity.
	 */
	public void startActivityInFragment(Intent intent){
		if(Integer.parseInt(Build.VERSION.SDK)<11){
			startActivity(intent);
		}else{
			if(intent.getComponent().getClassName().endsWith("LinkRedirActivity")){
				// Started in the local manager with no view added to the layout; finishFromChild
				// ignores this class.
				this.getLocalActivityManager().startActivity("qwe", intent);
			}else{
				backLevel++;
				android.app.FragmentTransaction transaction=getFragmentManager().beginTransaction();
				android.app.Fragment fragment=new ActivityFragment();
				Bundle args=new Bundle();
				args.putParcelable("intent", intent);
				fragment.setArguments(args);
				transaction.replace(CONTENT_VIEW_ID, fragment);
				transaction.addToBackStack("b"+backLevel);
				transaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// If commit throws, the counter is restored and the push is retried on a later
				// message loop turn; it retries again on each failure.
				try{
					transaction.commit();
				}catch(Exception x){
					Log.w("vk", x);
					backLevel--;
					final Intent retryIntent=intent;
					contentView.post(new Runnable() {
						
						@Override
						public void run() {
							startActivityInFragment(retryIntent);
						}
					});
					return;
				}
			}
		}
	}
	
    /**
     * The flag makes the next onResume re-read preferences; result code 2 from settings is handled
     * in onActivityResult.
     */
    public void showSettings(){
    	inSettings=true;
		prevC2DM=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enableC2DM", false);
		startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
    }
    
    /**
     * Stops the service, finishes, clears notifications, then on a background thread stops the
     * player, closes the image cache, waits 500 ms and ends the process.
     */
    public void exitApp(){
		stopService(new Intent(this, LongPollService.class));
		finish();		
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		  new Thread(new Runnable(){
			  public void run(){
				  if (AudioPlayerService.sharedInstance!=null)
					  AudioPlayerService.sharedInstance.stopSelf();
				  ImageCache.close();
				  try{
					  Thread.sleep(500);
				  }catch(Exception x){}
		      	  System.exit(0);
			  }
		  }).start();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Login result: success shows news and the first-run screens, any other result exits the
    	// app.
    	if(requestCode==100){
    		if(resultCode==RESULT_OK){
                Intent intent=new Intent(this, NewsfeedActivity.class);
                showActivity("news", intent);
          		// As at the start: the news fragment, and its activity, comes with the transaction.
          		contentView.post(new Runnable(){
          			public void run(){
          				NewsfeedActivity.sharedInstance.loadData();
          			}
          		});
          		ErrorReporter.getInstance().putCustomData("vk_uid", ""+Global.uid);
          		SharedPreferences sp=getApplicationContext().getSharedPreferences((String)null, MODE_PRIVATE);
          		try{
	          		// new_user equal to the current uid shows friend suggestions once, as the key
	          		// is removed first; otherwise the welcome screen shows unless its key exists,
	          		// e.g. uid 42 and versionCode 7 give "welcome_screen_shown42_7". The catch
	          		// covers getPackageInfo failing.
	          		if(getSharedPreferences((String)null, MODE_PRIVATE).getInt("new_user", -1)==Global.uid){
	          			getSharedPreferences((String)null, MODE_PRIVATE).edit().remove("new_user").commit();
	          			startActivityForResult(new Intent(this, SuggestFriendsActivity.class), 104);
	          		}else if(!sp.contains("welcome_screen_shown"+Global.uid+"_"+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)){
	          			Intent intent1=new Intent(this, WelcomeActivity.class);
	          			startActivity(intent1);
	          		}
          		}catch(Exception x){}
          		NetworkStateReceiver.updateInfo(this);
          		menu.updateUserInfo();
    		}else
    			exitApp();
          	
    	}
    	// Result code 2 from settings finishes this activity and starts MainActivity again.
    	if(requestCode==SETTINGS_REQUEST_CODE && resultCode==2){
    		finish();
    		Intent intent = new Intent(getApplicationContext(), MainActivity.class);    
    		startActivity(intent);
    	}
    }
    @Override
    public void onResume() {
    	super.onResume();
    	isActive=true;
        // Runs once after returning from showSettings and copies preferences into the static
        // settings.
        if(this.inSettings){
        	inSettings=false;
    		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		MainActivity.loadImages=prefs.getBoolean("loadImages", true);
    		MainActivity.useHTTPS=prefs.getBoolean("useHTTPS", false);
    		MainActivity.notifySound=prefs.getBoolean("notifySound", true);
    		MainActivity.notifyVibration=prefs.getBoolean("notifyVibrate", true);
    		MainActivity.notifyLED=prefs.getBoolean("notifyLED", true);
    		try{
    			Log.d("vk", prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
    			Global.prefNotifyRingtone=Uri.parse(prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
    		}catch(Exception x){}
    		String fs=prefs.getString("friendsOrder", "hints");
    		Log.d("vk", "sort="+fs);
    		// "hints" maps to 2, "lastname" to 1, anything else to 0; the list is re-sorted on a
    		// background thread only when the order changed.
    		int sortOrder=0;
    		if(fs.equals("hints"))
    			sortOrder=2;
    		else if(fs.equals("lastname"))
    			sortOrder=1;
    		if(sortOrder!=MainActivity.friendListSort){
    			MainActivity.friendListSort=sortOrder;
    			new Thread(new Runnable(){
    				public void run(){
    					Global.sortFriendList();
    				}
    			}).start();
    		}
    		MainActivity.updateInterval=Integer.parseInt(prefs.getString("updateInterval", "180000"));
    		// C2DM is started or stopped only when the setting differs from its value before
    		// settings opened.
    		if(prefs.getBoolean("enableC2DM", false)!=prevC2DM){
    			if(prefs.getBoolean("enableC2DM", false))
    				C2DM.start();
    			else
    				C2DM.stop();
    		}
    		Intent bdIntent=new Intent(this, BirthdayBroadcastReceiver.class);
    		// Same request code and flags each time, so cancel matches the alarm set earlier.
    		PendingIntent pbIntent=PendingIntent.getBroadcast(this, 0, bdIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		AlarmManager as=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
    		if(prefs.getBoolean("notifyBDays", false))
    			as.setRepeating(AlarmManager.RTC, System.currentTimeMillis()-System.currentTimeMillis()%86400000L+86400000L-(TimeZone.getDefault().getRawOffset()), AlarmManager.INTERVAL_DAY, pbIntent);
    		else
    			as.cancel(pbIntent);
    		// Reset, then set again on mobile networks when big images on mobile are off or the
    		// subtype is EDGE or GPRS.
    		NetworkStateReceiver.disableBigImages=false;
    		ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info=cm.getActiveNetworkInfo();
    		if(info!=null){
    			String type=info.getSubtypeName();
    			if(info.getTypeName()!=null && info.getTypeName().startsWith("mobile")){
    				if(!prefs.getBoolean("bigImagesMobile", true) || "EDGE".equalsIgnoreCase(type) || "GPRS".equalsIgnoreCase(type)){
    					NetworkStateReceiver.disableBigImages=true;
    					Log.i("vk", "Big images disabled!!");
    				}
    			}
    		}
        }
        // Counters refresh on every resume except the first in the process.
        if(!firstRun && Global.longPoll!=null)
        	Global.longPoll.updateCounters();
        if(firstRun)
        	firstRun=false;
        if(Integer.parseInt(Build.VERSION.SDK)>4){
          // A new WebView is made each resume; links are kept in it, and once a page finishes,
          // cookies are synced and the view destroyed.
          webView=new WebView(this);
          CookieSyncManager.createInstance(VKApplication.context);
          CookieSyncManager.getInstance().sync();
          webView.getSettings().setBuiltInZoomControls(false);
          webView.setWebViewClient(new WebViewClient(){
        	  public boolean shouldOverrideUrlLoading(WebView view, String url){
        		  view.loadUrl(url);
        		  return true;
        	  }
        	  public void onPageFinished(WebView webView, String url){
        		  CookieSyncManager.getInstance().sync();
        		  webView.destroy();
        	  }
          });
          webView.loadUrl("https://app-server.example/counters.php");
        }
        
        // Set outside this code; when true, every resume exits the app.
        if(LongPollService.needFinishAllActivities)
        	exitApp();
    	menu.updateList();
    	// A tab that failed in setTab is retried now.
    	if(pendingTab!=null){
    		setTab(pendingTab);
    		pendingTab=null;
    	}
    	// Unlike onConfigurationChanged, this applies the menu mode on every resume, even with no
    	// orientation change.
    	Configuration cfg=getResources().getConfiguration();
		switchMenuMode(cfg.orientation==Configuration.ORIENTATION_LANDSCAPE);
		lastOrientation=cfg.orientation;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	isActive=false;
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	lastInstance=null;
    }
    
    /**
     * Other tab names are ignored; if showActivity throws, the tab is kept for the next onResume.
     */
    public void setTab(String tab){
    	try{
			if("messages".equals(tab)){
				Intent intent=new Intent(this, DialogsActivity.class);
				showActivity("messages", intent);
			}
			if("friends".equals(tab)){
				Intent intent=new Intent(this, FriendsActivity.class);
				showActivity("friends", intent);
			}
    	}catch(Exception x){
    		pendingTab=tab;
    	}
    }
    
    /**
     * Shows a child activity's decor view as a fragment; the activity is keyed "intent" plus the
     * intent object's hash code.
     */
    public static class ActivityFragment extends android.app.Fragment{
    	Intent intent;
    	View view;
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		// Read from the arguments once, then kept.
    		if(intent==null)
    			intent=(Intent) getArguments().getParcelable("intent");
    		LocalActivityManager mgr=((ActivityGroup)getActivity()).getLocalActivityManager();
    		// With the same id the manager returns the running activity; the view made the first
    		// time is reused when the fragment view is recreated, e.g. after a back stack pop.
    		Window wnd=mgr.startActivity("intent"+intent.hashCode(), intent);
    		if(view==null){
    			view=wnd.getDecorView();
    			view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    		}
    		return view;
    	}
    	@Override
    	public void onPause() {
    		super.onPause();
    	}
    	@Override
    	public void onResume() {
    		super.onResume();
    	}
    	@Override
    	public void onDestroy() {
    		super.onDestroy();
    		try{
    			// Fragments kept in tabs leave their activity alive for reuse; "tmp" and pushed
    			// fragments destroy theirs. Any error here is ignored.
    			if(!((TabletMainActivity)getActivity()).tabs.containsValue(this)){
    				((ActivityGroup)getActivity()).getLocalActivityManager().destroyActivity("intent"+intent.hashCode(), true);
    			}
    		}catch(Throwable x){}
    	}
    }
	@Override
	public void onConfigurationChanged(Configuration cfg) {
		super.onConfigurationChanged(cfg);
		// Passed on to the current child, since this activity handles the change itself.
		if(getCurrentActivity()!=null)
			getCurrentActivity().onConfigurationChanged(cfg);
		if(lastOrientation!=cfg.orientation){
			switchMenuMode(cfg.orientation==Configuration.ORIENTATION_LANDSCAPE);
			lastOrientation=cfg.orientation;
		}
	}
	
	/**
	 * Landscape docks the menu and portrait removes it, leaving showPopupMenu as the way to reach
	 * it.
	 */
	private void switchMenuMode(boolean show){
		if(show){
			// The menu may still be inside the popup; a view can have only one parent.
			if(menu.getParent()!=null)
				((ViewGroup) menu.getParent()).removeView(menu);
	    	menu.setLayoutParams(new LinearLayout.LayoutParams(Global.scale(menuWidth), ViewGroup.LayoutParams.FILL_PARENT));
	    	// Index 0 keeps the menu under the shadow view, which FrameLayout draws after it.
	    	menuWrap.addView(menu, 0);
	    	menu.setVisibility(View.VISIBLE);
	    	menuShadowView.setVisibility(View.VISIBLE);
			if(popupMenuDlg!=null)
				popupMenuDlg.dismiss();
			contentWrap.setForeground(fgDrawable);
		}else{
			menuWrap.removeView(menu);
			menuShadowView.setVisibility(View.GONE);
			contentWrap.setForeground(null);
		}
	}
	
	/**
	 * Moves the one menu view into a dialog below v, with its pointer under v's center.
	 */
	public void showPopupMenu(View v){
		if(menu.getParent()!=null)
			((ViewGroup) menu.getParent()).removeView(menu);
		Dialog dlg=new Dialog(this, R.style.TabletPopupMenu);
		PopupMenuView mv=new PopupMenuView(this);
    	mv.addView(menu, new FrameLayout.LayoutParams(Global.scale(300), ViewGroup.LayoutParams.FILL_PARENT));
    	mv.setBackgroundResource(R.drawable.popup_menu_shadow);
    	mv.setTriangleOffset(v.getLeft()+v.getWidth()/2);
		dlg.setContentView(mv);
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		// Alpha 1 background and no dimming keep the content behind visible.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x01000000));
		dlg.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Most events go to the original callback; menu, panel and search callbacks return false
		// or null, so the dialog has no options menu or search.
		final Window.Callback wcb=dlg.getWindow().getCallback();
		dlg.getWindow().setCallback(new Window.Callback(){
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				wcb.onWindowFocusChanged(hasFocus);
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
				wcb.onWindowAttributesChanged(attrs);
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
				return wcb.onWindowStartingActionMode(callback);
			}
			public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
				return wcb.onWindowStartingActionMode(callback, type);
			}
			@Override
			public boolean onSearchRequested() {
				return false;
			}
			public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
				return false;
			}
			@Override
			public boolean onPreparePanel(int featureId, View view, Menu menu) {
				return false;
			}
			@Override
			public void onPanelClosed(int featureId, Menu menu) {}
			@Override
			public boolean onMenuOpened(int featureId, Menu menu) {
				return false;
			}
			@Override
			public boolean onMenuItemSelected(int featureId, MenuItem item) {
				return false;
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onDetachedFromWindow() {
				wcb.onDetachedFromWindow();
			}
			
			@Override
			public View onCreatePanelView(int featureId) {
				return null;
			}
			@Override
			public boolean onCreatePanelMenu(int featureId, Menu menu) {
				return false;
			}
			@Override
			public void onContentChanged() {
				wcb.onContentChanged();
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onAttachedToWindow() {
				wcb.onAttachedToWindow();
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onActionModeStarted(android.view.ActionMode mode) {
				wcb.onActionModeStarted(mode);
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onActionModeFinished(android.view.ActionMode mode) {
				wcb.onActionModeFinished(mode);
			}
			@Override
			public boolean dispatchTrackballEvent(MotionEvent event) {
				return wcb.dispatchTrackballEvent(event);
			}
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				// A touch in the top 48 dp of the dialog dismisses it and is still passed on.
				if(event.getY()<Global.scale(48))
					popupMenuDlg.dismiss();
				return wcb.dispatchTouchEvent(event);
			}
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			@Override
			public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
				return false;
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean dispatchKeyShortcutEvent(KeyEvent event) {
				return wcb.dispatchKeyShortcutEvent(event);
			}
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				return wcb.dispatchKeyEvent(event);
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean dispatchGenericMotionEvent(MotionEvent event) {
				return wcb.dispatchGenericMotionEvent(event);
			}
		});
		// With top-left gravity, x and y are offsets from the top-left; y is v's bottom within its
		// parent, width is 300 dp plus the background padding, height 600 dp.
		dlg.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		WindowManager.LayoutParams lp=dlg.getWindow().getAttributes();
		lp.y=v.getBottom();
		lp.x=0;
		lp.width=Global.scale(300)+mv.getPaddingLeft()+mv.getPaddingRight();
		lp.height=Global.scale(600);
		dlg.getWindow().setAttributes(lp);
		dlg.setOnDismissListener(new Dialog.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing this keeps later dismiss calls from reaching a closed dialog.
				popupMenuDlg=null;
			}
		});
		popupMenuDlg=dlg;
	}
	
	/**
	 * Draws a dark rounded panel inside its padding with a triangle pointer, and clips children to
	 * the rounded shape.
	 */
	private static class PopupMenuView extends FrameLayout{
		Path triangle;
		Paint bgPaint;
		int offset=0;

		public PopupMenuView(Context context) {
			super(context);
			// clipPath can throw on hardware-accelerated canvases; a software layer avoids that,
			// and the catch in dispatchDraw covers the rest.
			if(Integer.parseInt(Build.VERSION.SDK)>10)
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			bgPaint=new Paint();
			bgPaint.setColor(0xff2e2e2e);
			bgPaint.setAntiAlias(true);
			
			// Triangle 40 dp wide and 20 dp high, apex at 20 dp across on the top edge.
			triangle=new Path();
			triangle.moveTo(0, Global.scale(20));
			triangle.lineTo(Global.scale(20), 0);
			triangle.lineTo(Global.scale(40), Global.scale(20));
			triangle.close();
		}
		
		public void setTriangleOffset(int px){
			// Undoes the previous shift before applying the new one. Example: px 200 gives 180,
			// unless Global.scale(28) is larger.
			triangle.offset(-offset, 0);
			offset=Math.max(px-20, Global.scale(28));
			triangle.offset(offset, 0);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev){
			Log.i("vk", ev.toString());
			try{
				((TabletMainActivity)getContext()).popupMenuDlg.dismiss();
			}catch(Exception x){}
			return false;
		}
		
		@Override
		public void dispatchDraw(Canvas canvas){
        	canvas.drawPath(triangle, bgPaint);
        	// Triangle first, then the panel with 7 dp corners, then children clipped to the same
        	// shape.
        	canvas.drawRoundRect(new RectF(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom()), Global.scale(7), Global.scale(7), bgPaint);
        	Path path=new Path();
        	path.addRoundRect(new RectF(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom()), Global.scale(7), Global.scale(7), Path.Direction.CW);
        	canvas.save();
        	try{
        		canvas.clipPath(path);
        	}catch(UnsupportedOperationException x){}
        	super.dispatchDraw(canvas);
        	canvas.restore();
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		if(child instanceof LinkRedirActivity)
			return;
		try{
			if(Integer.parseInt(Build.VERSION.SDK)>10)
				getFragmentManager().popBackStackImmediate();
		}catch(Exception x){}
	}
}
