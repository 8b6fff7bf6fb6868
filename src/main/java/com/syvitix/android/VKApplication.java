package com.syvitix.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: holds the context for code that has none of its own, starts the crash
 * reporter (no form is set, so nothing is sent) and sets the screen fields of Global before any
 * activity starts.
 */
@ReportsCrashes(formKey="")
public class VKApplication extends Application {
	public static Context context;
	/** Global.myName and myPhoto100 follow "username" and "userphoto" of the unnamed preferences, where the profile is kept. */
	private static final SharedPreferences.OnSharedPreferenceChangeListener userInfo=new SharedPreferences.OnSharedPreferenceChangeListener(){
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
			Global.myName=prefs.getString("username", null);
			Global.myPhoto100=prefs.getString("userphoto", null);
		}
	};

	@Override
	public void onCreate(){
		super.onCreate();
		context=getApplicationContext();
		ACRA.init(this);
		SharedPreferences prefs=getSharedPreferences((String)null, 0);
		prefs.registerOnSharedPreferenceChangeListener(userInfo);
		userInfo.onSharedPreferenceChanged(prefs, null);
		Global.res=getResources();
		Global.displayDensity=getResources().getDisplayMetrics().density;
		Global.regFont=Typeface.DEFAULT;
		Global.boldFont=Typeface.DEFAULT_BOLD;
		// Calls offer video when the device has a camera.
		Global.supportsVoipVideo=Camera.getNumberOfCameras()>0;
		// Large screens may use the tablet UI (setting "forceTabletUI"); extra large ones always do.
		int size=getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		Global.maybeTablet=size>=Configuration.SCREENLAYOUT_SIZE_LARGE;
		Global.isTablet=size>=Configuration.SCREENLAYOUT_SIZE_XLARGE || (Global.maybeTablet && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("forceTabletUI", false));
	}
}
