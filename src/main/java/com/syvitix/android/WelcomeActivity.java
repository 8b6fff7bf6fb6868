package com.syvitix.android;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * The intro pages, shown once per user and app version: opening it records
 * "welcome_screen_shown"+uid+"_"+versionCode in the unnamed preferences, the key MainActivity and
 * TabletMainActivity look for. The last page is the contacts sync choice (setting "sync": all,
 * existing, off); with the action "syncsettings" (a new user's first steps) only that page shows.
 */
public class WelcomeActivity extends CustomTitleActivity {
	private ViewFlipper flipper;
	private int firstPage=0;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		try{
			getSharedPreferences((String)null, 0).edit().putBoolean("welcome_screen_shown"+Global.uid+"_"+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, true).commit();
		}catch(Exception x){}
		hideTitle();
		setContentView(R.layout.welcome);
		flipper=(ViewFlipper)findViewById(R.id.welcome_flipper);
		if("syncsettings".equals(getIntent().getAction()))
			firstPage=flipper.getChildCount()-1;
		flipper.setDisplayedChild(firstPage);
		String sync=PreferenceManager.getDefaultSharedPreferences(this).getString("sync", "all");
		((CompoundButton)findViewById("off".equals(sync) ? R.id.welcome_sync_opt3 : "existing".equals(sync) ? R.id.welcome_sync_opt2 : R.id.welcome_sync_opt1)).setChecked(true);
		findViewById(R.id.welcome_btn_prev).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				flipper.setDisplayedChild(flipper.getDisplayedChild()-1);
				updateButtons();
			}
		});
		findViewById(R.id.welcome_btn_next).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(flipper.getDisplayedChild()<flipper.getChildCount()-1){
					flipper.setDisplayedChild(flipper.getDisplayedChild()+1);
					updateButtons();
					return;
				}
				String sync=((CompoundButton)findViewById(R.id.welcome_sync_opt3)).isChecked() ? "off" : ((CompoundButton)findViewById(R.id.welcome_sync_opt2)).isChecked() ? "existing" : "all";
				PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this).edit().putString("sync", sync).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		updateButtons();
	}

	private void updateButtons(){
		findViewById(R.id.welcome_btn_prev).setVisibility(flipper.getDisplayedChild()>firstPage ? View.VISIBLE : View.INVISIBLE);
		((TextView)findViewById(R.id.welcome_btn_next)).setText(flipper.getDisplayedChild()<flipper.getChildCount()-1 ? R.string.welcome_next : R.string.ok);
	}
}
