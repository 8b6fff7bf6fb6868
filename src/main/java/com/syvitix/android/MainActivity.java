/*
 * Hosts the app's five main screens as child activities in a tab bar wrapped by a menu overlay,
 * and keeps app-wide settings in public static fields. onCreate copies preferences into those
 * statics, restores a saved session or starts login, schedules a daily birthday alarm and adds a
 * sliding player view to the window. onActivityResult moves through login, friend suggestions and
 * the welcome screen by request code. onResume copies preferences again only after showSettings
 * has run, then refreshes counters and cookies. exitApp stops services and ends the process.
 */
package com.syvitix.android;

import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvitix.android.api.GetWallInfo;
import com.syvitix.android.ui.MenuOverlayView;

import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.acra.ErrorReporter;

public class MainActivity extends ActivityGroup{
	/**
	 * Request code for SettingsActivity; a result code of 2 for it makes onActivityResult finish
	 * and start a fresh MainActivity.
	 */
	private static final int SETTINGS_REQUEST_CODE=103;
	public static boolean showBack=false;
	public static final int FS_FIRSTNAME=0;
	public static final int FS_LASTNAME=1;
	public static final int FS_HINTS=2;
	/**
	 * Default matches the "hints" default used when reading the friendsOrder preference.
	 */
	public static int friendListSort=FS_HINTS;
	/**
	 * Milliseconds: 3*60*1000 = 180000, the same value as the string default read from the
	 * updateInterval preference.
	 */
	public static int updateInterval=3*60*1000;
	ExtendedTabBar tabbar;
    public static boolean loadImages=true;
    public static boolean useHTTPS=false;
    public static boolean notifySound=true;
    public static boolean notifyVibration=true;
    public static boolean notifyLED=true;
    boolean backp=false;
    private MenuOverlayView menuOverlay;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the instance being
     * destroyed, so a newer instance is never cleared by an older one.
     */
    public static MainActivity lastInstance=null;
    /**
     * Static, so checkUserInfo does its work once per process; this is separate from
     * Global.inited.
     */
    private static boolean inited=false;
    /**
     * Makes onResume skip the long-poll counter refresh on the first resume in the process.
     */
    private static boolean firstRun=true;
    /**
     * isActive is cleared only 500 ms after a pause, and only if no resume set _isActive again in
     * that time, so a quick pause and resume leaves isActive true throughout.
     */
    public static boolean isActive=false;
    public static boolean _isActive=false;
    private static NetworkStateReceiver netStateReceiver=null;
    boolean inSettings=false;
    boolean backAllowed=true;
    /**
     * Taken in showSettings and compared in onResume, so C2DM is started or stopped only when the
     * setting actually changed.
     */
    private boolean prevC2DM=false;
    CallStateListener cl;
    ProgressDialog progrDlg;
    View slidingPlayerView;
    WebView webView;
    Vector<View> tabviews=new Vector<View>();
    @Override
    public void onAttachedToWindow(){
    	// Asks for a 32-bit RGBA surface for this window.
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState){
    	lastInstance=this;
    	super.onCreate(savedInstanceState);
    	// Set before anything else, so later calls such as Global.scale in the warning dialog have
    	// resources and density.
    	Global.res=getResources();
    	Global.displayDensity=getResources().getDisplayMetrics().density;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        showBack=false;
        loadImages=prefs.getBoolean("loadImages", true);
        useHTTPS=prefs.getBoolean("useHTTPS", false);
        notifySound=prefs.getBoolean("notifySound", true);
        notifyVibration=prefs.getBoolean("notifyVibrate", true);
        notifyLED=prefs.getBoolean("notifyLED", true);
        // Removes the old "login" and "sig" entries whenever either is present; the session is
        // read from the unnamed preferences file further down.
        if(prefs.contains("login") || prefs.contains("sig")){
        	prefs.edit().remove("login").remove("sig").commit();
        }
        // If parsing throws, Global.prefNotifyRingtone keeps its previous value.
        try{
            Global.prefNotifyRingtone=Uri.parse(prefs.getString("notifyRingtone", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        }catch(Exception x){}
        String fs=prefs.getString("friendsOrder", "hints");
        Log.d("vk", "sort="+fs);
        // Any value other than "hints" or "lastname" maps to FS_FIRSTNAME.
        if(fs.equals("hints")) friendListSort=FS_HINTS;
        else if(fs.equals("lastname")) friendListSort=FS_LASTNAME;
        else friendListSort=FS_FIRSTNAME;
        // The preference holds milliseconds as a decimal string, for example "180000".
        updateInterval=Integer.parseInt(prefs.getString("updateInterval", "180000"));
        
        // Must come before setContentView, because window features can't be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        tabbar=new ExtendedTabBar(this);
        menuOverlay=new MenuOverlayView(this);
        menuOverlay.addView(tabbar);
        setContentView(menuOverlay);
        
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Tab order fixes the indices used elsewhere: 0 news, 1 messages, 2 wall, 3 audio, 4
    	// friends.
    	tabbar.addTab(R.string.tab_news, R.drawable.tab_news, NewsfeedActivity.class);
    	tabbar.addTab(R.string.tab_messages, R.drawable.tab_messages, DialogsActivity.class);
    	tabbar.addTab(R.string.tab_profile, R.drawable.tab_profile, WallActivity.class);
    	tabbar.addTab(R.string.tab_audio, R.drawable.tab_audio, AudioListActivity.class);
    	tabbar.addTab(R.string.tab_friends, R.drawable.tab_friends, FriendsActivity.class);
    	tabbar.setDraggingEnabled(false);
    	// Badges are restored from the long-poll counters only when a long-poll instance already
    	// exists.
    	if(Global.longPoll!=null){
    		setTabBadge(1, LongPollService.numNewMessages);
    		setTabBadge(4, LongPollService.numFriendRequests);
    	}

        // First creation in the process: a session counts only when "sid" and "uid" are both
        // stored and uid is above 0. Without one, phones start AuthActivity with code 100; tablets
        // skip login here because they hand off to TabletMainActivity below.
        if(!Global.inited){
        	prefs = getApplicationContext().getSharedPreferences((String)null, 0);
        	if(prefs.contains("sid") && prefs.contains("uid") && prefs.getInt("uid", 0)>0){
        		Global.uid=prefs.getInt("uid", 0);
        		Global.accessToken=prefs.getString("sid", null);
        		Global.secret=prefs.getString("secret", null);
        		NewsfeedActivity.sharedInstance.loadData();
                ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
                try{
                	// The key joins uid and versionCode, for example uid 42 and version 7 give
                	// "welcome_screen_shown42_7", so the check is made per user and per app
                	// version. Any exception, such as from getPackageInfo, skips the welcome
                	// screen.
                	if(!prefs.contains("welcome_screen_shown"+Global.uid+"_"+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)){
                		if(!Global.isTablet){
                			Intent intent=new Intent(this, WelcomeActivity.class);
                        	startActivity(intent);
                		}
                	}
                }catch(Exception x){}
        		checkUserInfo();
        	}else if(!Global.isTablet)
        		startActivityForResult(new Intent(this, AuthActivity.class), 100);
        }else{
        	// Later creations in the same process show the tabs and reload the feed without
        	// reading the session again.
        	tabbar.getTabsView().setVisibility(View.VISIBLE);
        	NewsfeedActivity.sharedInstance.loadData();
        }
        ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info=cm.getActiveNetworkInfo();
        // On a mobile connection, big images are turned off when the user disabled them for mobile
        // or the subtype is EDGE or GPRS. Nothing here sets the flag back to false; onResume
        // resets it before checking again.
        if(info!=null){
        	String type=info.getSubtypeName();
        	prefs=PreferenceManager.getDefaultSharedPreferences(this);
        	if(info.getTypeName()!=null && info.getTypeName().startsWith("mobile")){
        		if(!prefs.getBoolean("bigImagesMobile", true) || "EDGE".equalsIgnoreCase(type) || "GPRS".equalsIgnoreCase(type)){
        			NetworkStateReceiver.disableBigImages=true;
        			Log.i("vk", "Big images disabled!!");
        		}
        	}
        }
        // Set after the session branch, so a recreated activity takes the else path above.
        Global.inited=true;
        slidingPlayerView=View.inflate(this, R.layout.sliding_player, null);
        Global.setFontOnAll(slidingPlayerView);
    	// Runs after a 200 ms delay, once the window is attached. The top of the visible display
    	// frame becomes the player's top margin, so the player fills from there down to the bottom
    	// of the decor view. It starts hidden.
    	tabbar.postDelayed(new Runnable(){
    		public void run(){
    			Rect rect=new Rect();
    			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    			// -1 is MATCH_PARENT for both width and height.
    			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1, -1);
    			lp.topMargin=rect.top;
    			lp.gravity=Gravity.BOTTOM;
    			slidingPlayerView.setLayoutParams(lp);
    			slidingPlayerView.setVisibility(View.GONE);
    			((FrameLayout)getWindow().getDecorView()).addView(slidingPlayerView);
    		}
    	}, 200);

        prefs=PreferenceManager.getDefaultSharedPreferences(this);
        Intent bdIntent=new Intent(this, BirthdayBroadcastReceiver.class);
        // The same request code and FLAG_UPDATE_CURRENT return the same PendingIntent here and in
        // onResume, so cancel removes an alarm set earlier.
        PendingIntent pbIntent=PendingIntent.getBroadcast(this, 0, bdIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
        if(prefs.getBoolean("notifyBDays", false)){
    	    // First trigger is the next local midnight: start of the current UTC day plus one day,
    	    // minus the raw offset. Example: offset +3 h at 10:00 UTC gives 24:00 UTC minus 3 h =
    	    // 21:00 UTC, which is local midnight. Between 21:00 and 24:00 UTC that time is already
    	    // past, and an RTC alarm set in the past fires at once.
    	    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()-(System.currentTimeMillis()%86400000)+86400000-TimeZone.getDefault().getRawOffset(), AlarmManager.INTERVAL_DAY, pbIntent);
        }else{
        	alarmManager.cancel(pbIntent);
        }
        // The optional "tab" extra picks the starting tab; its default is 0 (news).
        if(getIntent().hasExtra("tab")){
        	int tab=getIntent().getIntExtra("tab",0);
        	tabbar.setCurrentTab(tab, false);
        }
        // Tablets hand off to TabletMainActivity and close this activity.
        if(Global.isTablet){
        	startActivity(new Intent(this, TabletMainActivity.class));
        	finish();
        }else if(Build.VERSION.SDK_INT>=14){
            prefs=getApplicationContext().getSharedPreferences((String)null, 0);
        	if(!prefs.contains("dont_show_destroy_acts")){
        		try{
	        	    // Reads the developer option that destroys activities on leave. If the setting
	        	    // is missing, getInt throws and the warning is skipped.
	        	    int alwaysFinish=android.provider.Settings.System.getInt(getContentResolver(), "always_finish_activities");
	        	    if(alwaysFinish==1){
	        	    	LinearLayout ll=new LinearLayout(this);
	        	    	ll.setOrientation(LinearLayout.VERTICAL);
	        	        TextView tv=new TextView(this, null, android.R.style.TextAppearance_Theme_Dialog);
	        	        tv.setText(R.string.destroy_activities_warning);
	        	        int padding=Global.scale(10);
	        	        tv.setPadding(padding, padding, padding, padding);
	        	        ll.addView(tv);
	        	        final CheckBox cb=new CheckBox(this);
	        	        cb.setText(R.string.dont_show_again);
	        	        ll.addView(cb);
	        	        ll.setPadding(padding, 0, padding, padding);
	        	        ScrollView sv=new ScrollView(this);
	        	        sv.addView(ll);
	        	        AlertDialog dlg=new AlertDialog.Builder(this)
	        	        	.setTitle(R.string.warning)
	        	        	.setView(sv)
	        	        	.setIcon(android.R.drawable.ic_dialog_alert)
	        	        	.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
								}
							})
	        	        	.setNegativeButton(R.string.close, null)
	        	        	.show();
	        	        // A dismiss follows either button, so the "don't show again" choice is
	        	        // saved whichever button was pressed. It goes to the unnamed preferences
	        	        // that are checked before the dialog.
	        	        dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
	        				public void onDismiss(DialogInterface dialog) {
	        					if(cb.isChecked()){
	        						SharedPreferences prefs=getApplicationContext().getSharedPreferences((String)null, 0);
	        						prefs.edit().putBoolean("dont_show_destroy_acts", true).commit();
	        					}
	        				}
	        	        });
	        	    }
        		}catch(Exception x){}
        	}
        }
    }
    /**
     * Runs once per process because of the static inited flag. On SDK 8 and up it turns on C2DM
     * only when the preference has never been set. If no username is cached, it fetches wall info
     * for Global.uid and caches it; otherwise it refreshes through NetworkStateReceiver when a
     * network is available.
     */
    private void checkUserInfo(){
        if(!inited){
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        	if(Integer.parseInt(Build.VERSION.SDK)>=8 && !prefs.contains("enableC2DM")){
        		prefs.edit().putBoolean("enableC2DM", true).commit();
        		C2DM.start();
        	}
        	
        	final SharedPreferences prefs2=getSharedPreferences((String)null, 0);
        	if(!prefs2.contains("username")){
        		NetworkStateReceiver.userInfoUpdated=true;
        		new com.syvitix.android.api.GetWallInfo(Global.uid).setCallback(new com.syvitix.android.api.GetWallInfo.Callback(){
        			public void success(String[] name, String photo, String subtext1, String subtext2, boolean online, boolean canWrite, boolean isAdmin, Photo[] photos, int[] counters, HashMap<String, String> info){
                		String sphotos="";
        				// Each photo becomes "id|images", joined by ";", and the leading ";" is
        				// then dropped. Two photos with ids 5 and 6 give "5|…;6|…".
        				for(Photo p:photos)
        					sphotos+=";"+p.id+"|"+p.serializeImages();
        				if(sphotos.length()>0)
        					sphotos=sphotos.substring(1);
        				String ctrs="";
        				// Counters are joined by "|": [3,10] gives "|3|10", then "3|10". With no
        				// length check here, this relies on counters having at least one element.
        				for(int c:counters)
        					ctrs+="|"+c;
        				ctrs=ctrs.substring(1);
                		String uinfo="";
                		// Entries become "key|value" joined by "<>". Any "<>" inside a value is
                		// changed to "< >" so the separator stays unambiguous. Order follows
                		// HashMap iteration.
                		Set<String> infoKeys=info.keySet();
                		for(String k:infoKeys)
                			uinfo+="<>"+k+"|"+info.get(k).replace("<>", "< >");
                		if(uinfo.length()>0)
                			uinfo=uinfo.substring(2);
        				// Needs name to have at least three elements (indices 0–2).
        				prefs2.edit().putString("username", name[0]).putString("username1", name[1]).putString("username2", name[2]).putString("userphoto", photo).putString("userphotos", sphotos).putString("usercounters", ctrs).putString("userinfo", uinfo).putString("useruniversity", subtext1).putString("usercity", subtext2).commit();
        				menuOverlay.updateInfo();
        			}
        			// Failure is ignored. Since inited is set right after exec, the fetch isn't
        			// retried until the process restarts.
        			public void fail(int ecode, String emsg){}
        		}).wrapProgress(this).exec(this);
            }else{
            	ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            	NetworkInfo info=cm.getActiveNetworkInfo();
            	if(info!=null && info.isAvailable()){
            		NetworkStateReceiver.isConnected=true;
            		NetworkStateReceiver.updateInfo(this);
            	}
            }
            inited=true;
        }
    }
    
    /**
     * An intent with no action, or one for UserListActivity, gets a random MD5 action, so it
     * differs from earlier intents for the same component. An intent that has an action must have
     * an explicit component, because getComponent() is then dereferenced.
     */
    public void openActivity(Intent intent){
    	if(intent.getAction()==null || intent.getComponent().getClassName().endsWith(".UserListActivity")){
    		Random random=new Random();
    		intent.setAction(APIRequest.md5(random.nextLong()+""));
    	}
    	intent.putExtra("_tab_root", true);
    	tabbar.startCustomIntent(intent);
    }
    public void setTab(int tab){
    	tabbar.setCurrentTab(tab,false);
    }
    /**
     * Badge text: 0 or less removes the badge, below 10000 shows the number, and above that shows
     * whole thousands with K. For example, 12345 becomes floor(12.345) = 12, shown as "12K".
     */
    public void setTabBadge(int tab, int num){
    	if(num<=0) tabbar.setTabBadge(tab, null);
    	else if(num<10000) tabbar.setTabBadge(tab, num+"");
    	else tabbar.setTabBadge(tab, (int)Math.floor(num/1000f)+"K");
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Code 100 is the login result. A cancelled login exits the app.
    	if(requestCode==100){
    		if(resultCode==RESULT_OK){
    			NewsfeedActivity.sharedInstance.loadData();
    			ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
    			SharedPreferences prefs=getApplicationContext().getSharedPreferences((String)null, 0);
    			try{
    				// "new_user" matching this uid is removed before friend suggestions start, so
    				// they are offered only once; code 104 leads on to the welcome step.
    				if(getSharedPreferences((String)null, 0).getInt("new_user", -1)==Global.uid){
    					getSharedPreferences((String)null, 0).edit().remove("new_user").commit();
    					startActivityForResult(new Intent(this, SuggestFriendsActivity.class), 104);
    				}else if(!prefs.contains("welcome_screen_shown"+Global.uid+"_"+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)){
    				}
    			}catch(Exception x){}
    			// Refreshes network-backed info and the overlay for the newly signed-in user.
    			NetworkStateReceiver.updateInfo(this);
    			menuOverlay.updateInfo();
    			if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enableC2DM", true))
    				C2DM.start();
    		}else exitApp();
    	}
    	if(requestCode==101 && resultCode==RESULT_OK) {
    		Global.authOK=true;
    	}
    	if(requestCode==104) {
    		// On SDK above 4, the welcome screen runs with action "syncsettings" and its result
    		// (105) opens the messages tab. Older SDKs go straight to tab 1.
    		if(Integer.parseInt(Build.VERSION.SDK)>4){
    			Intent intent=new Intent(this, WelcomeActivity.class);
    			intent.setAction("syncsettings");
    			startActivityForResult(intent, 105);
    		}else tabbar.setCurrentTab(1, false);
    	}
    	if(requestCode==105) {
    		tabbar.setCurrentTab(1, false);
    	}
    	// The new instance finds Global.inited already true, so it reloads preferences without
    	// asking for login again.
    	if(requestCode==SETTINGS_REQUEST_CODE && resultCode==2){
    		finish();
    		Intent intent=new Intent(getApplicationContext(), MainActivity.class);
    		startActivity(intent);
    	}
    }
    public void onDestroy(){
    	Log.e("vk", "Main activity destroy");
    	if(lastInstance==this) lastInstance=null;
    	super.onDestroy();
    }
    /**
     * Static, so any Context can show it. The image getter returns ic_about for every image
     * source, so the single <img> tag shows that icon. any exception, for example from
     * getPackageInfo, means no dialog is shown.
     */
    public static void showAbout(final Context context){
    	try{
	        Html.ImageGetter igetter=new Html.ImageGetter(){
				public Drawable getDrawable(String arg0) {
					Drawable bmp=context.getResources().getDrawable(R.drawable.ic_about);
					bmp.setBounds(0, 0, bmp.getIntrinsicWidth(), bmp.getIntrinsicHeight());
					return bmp;
				}
	        };
	        AlertDialog.Builder dlg=new AlertDialog.Builder(context);
	        // Above SDK 10, the builder is rebuilt through reflection with its (Context, int
	        // theme) constructor to use the dark Holo theme.
	        if(Integer.parseInt(Build.VERSION.SDK)>10){
				dlg=(AlertDialog.Builder) dlg.getClass().getConstructor(Context.class, Integer.TYPE).newInstance(context, AlertDialog.THEME_HOLO_DARK);
	        }
	        dlg.setTitle(context.getResources().getString(R.string.menu_about));
	        dlg.setMessage(Html.fromHtml("<img src='1'/><br/>"+context.getResources().getString(R.string.about_text,context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode), igetter, null));
	        dlg.setPositiveButton("OK", null);
	        dlg.setIcon(android.R.drawable.ic_dialog_info);
	        AlertDialog d=dlg.show();
	    	((TextView)d.findViewById(android.R.id.message)).setLinkTextColor(0xFF9FDBFC);
	    	((TextView)d.findViewById(android.R.id.message)).setHighlightColor(0x809FDBFC);
	        ((TextView)d.findViewById(android.R.id.message)).setGravity(Gravity.CENTER_HORIZONTAL);
	        ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }catch(Exception x){
        }
    }
    
    public void startLongPoll(){
    	startService(new Intent(this, LongPollService.class));
    }
    public void showSettings(){
		// inSettings makes the next onResume copy all preferences again; prevC2DM records the
		// setting before the user can change it.
		inSettings=true;
		prevC2DM=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enableC2DM", false);
		startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
    }
    /**
     * Stops the long-poll service, finishes, and clears all notifications. A background thread
     * then stops audio playback, closes the image cache, waits 500 ms and ends the process with
     * System.exit(0).
     */
    public void exitApp(){
    	stopService(new Intent(this, LongPollService.class));
		finish();
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		new Thread(new Runnable(){
			public void run(){
				if(AudioPlayerService.sharedInstance!=null)
					AudioPlayerService.sharedInstance.stopSelf();
                ImageCache.close();
                try{
                	Thread.sleep(500);
                }catch(Exception x){}
                
				System.exit(0);
			}
		}).start();
    }
    
	public boolean onCreateOptionsMenu(Menu menu) {
		// When the audio list is the current tab and builds its own menu, that menu replaces the
		// main menu.
		if(getCurrentActivity() instanceof AudioListActivity){
			boolean r= (((AudioListActivity)getCurrentActivity()).onCreateOptionsMenu(menu));
			if(r) return true;
		}
		MenuInflater inflater=getMenuInflater();
    	inflater.inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean handled=false;
    	switch(item.getItemId()){
    		case R.id.main_menu_settings:
    			handled=true;
    			showSettings();
    			break;
    		case R.id.main_menu_about:
    			handled=true;
    			showAbout(this);
    			break;
    		case R.id.main_menu_exit:
    			handled=true;
    			exitApp();
    			break;
    	}
        // Items the main menu doesn't handle go to the audio list. True is returned in every case.
        if(!handled && getCurrentActivity() instanceof AudioListActivity)
        	((AudioListActivity)getCurrentActivity()).onOptionsItemSelected(item);
    	return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	return getCurrentActivity() instanceof AudioListActivity ? ((AudioListActivity)getCurrentActivity()).onPrepareOptionsMenu(menu) : super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	_isActive=false;
    	// Clears isActive 500 ms later, unless a resume has set _isActive again by then.
    	tabbar.postDelayed(new Runnable(){
    		public void run(){
    			if(!_isActive)
    				isActive=false;
    		}
    	}, 500);
    }
    @Override
    public void onResume(){
    	super.onResume();
    	backAllowed=false;
    	isActive=true;
    	_isActive=true;
    	// Runs only on the first resume after showSettings, and copies the same preferences as
    	// onCreate.
    	if(inSettings){
    		inSettings=false;
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            showBack=false;
            loadImages=prefs.getBoolean("loadImages", true);
            useHTTPS=prefs.getBoolean("useHTTPS", false);
            notifySound=prefs.getBoolean("notifySound", true);
            notifyVibration=prefs.getBoolean("notifyVibrate", true);
            notifyLED=prefs.getBoolean("notifyLED", true);
            try{
            	Log.d("vk", prefs.getString("notifyRingtone", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                Global.prefNotifyRingtone=Uri.parse(prefs.getString("notifyRingtone", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            }catch(Exception x){}
            String fs=prefs.getString("friendsOrder", "hints");
            Log.d("vk", "sort="+fs);
            int sort=FS_FIRSTNAME;
            if(fs.equals("hints")) sort=FS_HINTS;
            else if(fs.equals("lastname")) sort=FS_LASTNAME;
            // The friend list is re-sorted on a background thread only when the order actually
            // changed.
            if(sort!=friendListSort){
            	friendListSort=sort;
            	new Thread(new Runnable(){
            		public void run(){
                		Global.sortFriendList();
            		}
            	}).start();
            }
            updateInterval=Integer.parseInt(prefs.getString("updateInterval", "180000"));
            
            if(prefs.getBoolean("enableC2DM", false)!=prevC2DM){
            	if(prefs.getBoolean("enableC2DM", false))
            		C2DM.start();
            	else C2DM.stop();
            }
            Intent bdIntent=new Intent(this, BirthdayBroadcastReceiver.class);
            PendingIntent pbIntent=PendingIntent.getBroadcast(this, 0, bdIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
            if(prefs.getBoolean("notifyBDays", false))
            	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()-(System.currentTimeMillis()%86400000)+86400000-TimeZone.getDefault().getRawOffset(), AlarmManager.INTERVAL_DAY, pbIntent);
            else
            	alarmManager.cancel(pbIntent);

            // Reset before checking again, so moving off a slow mobile network turns big images
            // back on.
            NetworkStateReceiver.disableBigImages=false;
            ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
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
    	// The "messages" extra opens tab 1 once. The action and extra are cleared so later resumes
    	// don't switch tabs again.
    	if(getIntent().hasExtra("messages")){
    		Log.d("vk", "messages");
    		Intent intent=getIntent();
    		intent.setAction(null);
    		setIntent(intent);
    		tabbar.setCurrentTab(1, false);
    		getIntent().removeExtra("messages");
    	}
    	// The sliding player stays visible only while the audio tab (3) is current.
    	if(tabbar.getCurrentTab()!=3)
    		slidingPlayerView.setVisibility(View.GONE);
    	if(!firstRun && Global.longPoll!=null) Global.longPoll.updateCounters();
        if(firstRun){
        	firstRun=false;
        }
        if(Integer.parseInt(Build.VERSION.SDK)>4){
            // Loads the counters page in a throwaway WebView to sync cookies
            webView=new WebView(this);
            CookieSyncManager.createInstance(VKApplication.context);
            CookieSyncManager.getInstance().sync();
            webView.getSettings().setBuiltInZoomControls(false);
            // A new WebView is made on every resume. Redirects stay inside it, and when the page
            // finishes, cookies are synced and the view is destroyed.
            webView.setWebViewClient(new WebViewClient(){
            	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            		view.loadUrl(url);
            		return true;
            	}
            	public void onPageFinished(WebView view, String url){
            		CookieSyncManager.getInstance().sync();
            		view.destroy();
            	}
            });
            webView.loadUrl("https://api-host.example/counters.php");
        }
    	// Lets the long-poll service close the app the next time this activity resumes.
    	if(LongPollService.needFinishAllActivities){
			exitApp();
    	}
    }
    
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.i("vk", "Save instance state");
		// Stores the current tab index under "currentTab".
		savedInstanceState.putInt("currentTab", tabbar.getCurrentTab());
	}
	@Override
	public boolean onSearchRequested(){
		// The search key opens user search. Returning false tells the system not to start its own
		// search.
		Intent intent=new Intent(this, UsersSearchActivity.class);
		startActivity(intent);
		return false;
	}
}
