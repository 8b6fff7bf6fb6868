package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

/**
 * The settings (xml/preferences, in the default preferences), the way to the advanced ones, and
 * sign-out. The caller (request 103) reads the settings again when it comes back; result 2 asks
 * it to restart, which after sign-out leads to the sign-in screen.
 */
public class SettingsActivity extends PreferenceActivity {
	CustomTitleActivityImpl impl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		impl=new CustomTitleActivityImpl(this, R.layout.window_title, false);
		impl.onCreate();
		// The app's theme has no action bar; this screen's back button lives there.
		setTheme(R.style.CustomLightTheme);
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_settings);
		addPreferencesFromResource(R.xml.preferences);
		try{
			Object actionBar=getClass().getMethod("getActionBar").invoke(this);
			actionBar.getClass().getMethod("setDisplayHomeAsUpEnabled", boolean.class).invoke(actionBar, true);
			((View)findViewById(android.R.id.home).getParent()).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					finish();
				}
			});
		}catch(Exception x){}
		findPreference("logOut").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(SettingsActivity.this)
				.setTitle(R.string.log_out)
				.setMessage(R.string.log_out_warning)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						logOut();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
				return true;
			}
		});
		getListView().setVerticalFadingEdgeEnabled(false);
	}

	/** Drops the session and the cached profile of the user, then asks the caller to restart. */
	private void logOut(){
		stopService(new Intent(this, LongPollService.class));
		getApplicationContext().getSharedPreferences((String)null, 0).edit().remove("sid").remove("uid").remove("secret")
			.remove("username").remove("username1").remove("username2").remove("userphoto").remove("userphotos")
			.remove("usercounters").remove("userinfo").remove("useruniversity").remove("usercity").commit();
		Global.uid=0;
		Global.accessToken=null;
		Global.secret=null;
		Global.inited=false;
		setResult(2);
		finish();
	}
}
