/*
 * Shows the advanced preference screen with a back control: on API levels below 11 as a custom
 * title bar with a back icon, otherwise as the action bar's home-as-up, reached by reflection.
 * Preferences that do not apply are removed: "sendByEnter" without a QWERTY keyboard and
 * "forceTabletUI" unless the device may be a tablet. The two cache-clear entries run their work on
 * a worker thread behind a non-cancelable progress dialog. finish() compares the image cache
 * location with the value read at startup and, if it changed, clears the image cache and
 * recomputes its directory before really closing.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.android.cache.AudioCache;

public class SettingsAdvancedActivity extends PreferenceActivity {
	CustomTitleActivityImpl impl;
	private String initialCacheLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		impl=new CustomTitleActivityImpl(this, R.layout.window_title, false); 
		impl.onCreate();
		// The value at entry, defaulting to "internal", is what finish() compares against.
		initialCacheLocation=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("imgCacheLocation", "internal");
		// The window feature must be requested before super.onCreate; setFeatureInt below uses the
		// same feature id to install the title layout.
		if(Integer.parseInt(Build.VERSION.SDK)<11)
			requestWindowFeature(7);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_adv);
		
		if(Integer.parseInt(Build.VERSION.SDK)<11){
			getWindow().setFeatureInt(7, R.layout.window_title);
			ImageView backBtn=new ImageView(this);
			backBtn.setImageResource(R.drawable.ic_back);
			LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			backBtn.setLayoutParams(bparams);
			backBtn.setDuplicateParentStateEnabled(true);
			((ViewGroup)findViewById(R.id.title_buttons_container_left)).addView(backBtn, 0);
			findViewById(R.id.titlebar).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					finish();
				}
			});
		}else{
			try{
				// Both calls go through reflection; any failure is ignored and leaves the screen
				// without the up control.
				Object actionBar=getClass().getMethod("getActionBar").invoke(this);
				actionBar.getClass().getMethod("setDisplayHomeAsUpEnabled", boolean.class).invoke(actionBar, true);
				((View)findViewById(android.R.id.home).getParent()).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						finish();
					}
				});
			}catch(Exception x){}
		}
		
		// removePreference is only reached when findPreference finds the key in the preferences
		// XML.
		if(getResources().getConfiguration().keyboard!=Configuration.KEYBOARD_QWERTY){
			Preference pref=(Preference)findPreference("sendByEnter");
			getPreferenceScreen().removePreference(pref);
		}
		if(!Global.maybeTablet){
			Preference pref=(Preference)findPreference("forceTabletUI");
			getPreferenceScreen().removePreference(pref);
		}
		Preference pref=(Preference)findPreference("clearImageCache");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				final ProgressDialog dlg=new ProgressDialog(SettingsAdvancedActivity.this);
				dlg.setMessage(getResources().getString(R.string.loading));
				dlg.show();
				dlg.setCancelable(false);
				// The clear runs off the UI thread, and the dialog is dismissed back on the UI
				// thread.
				new Thread(new Runnable(){
					public void run(){
						ImageCache.clear();
						runOnUiThread(new Runnable(){
							public void run(){
								dlg.dismiss();
							}
						});
					}
				}).start();
				return true;
			}
		});
		pref=(Preference)findPreference("clearAudioCache");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				// Clearing the audio cache asks for confirmation first; "No" closes the dialog and
				// does nothing.
				new AlertDialog.Builder(SettingsAdvancedActivity.this)
				.setTitle(R.string.confirm)
				.setMessage(R.string.clear_audio_cache_confirm)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						final ProgressDialog dlg=new ProgressDialog(SettingsAdvancedActivity.this);
						dlg.setMessage(getResources().getString(R.string.loading));
						dlg.show();
						dlg.setCancelable(false);
						new Thread(new Runnable(){
							public void run(){
								AudioCache.clear();
								runOnUiThread(new Runnable(){
									public void run(){
										dlg.dismiss();
									}
								});
							}
						}).start();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
				return true;
			}
		});
		
		// The title text view exists only with the custom title layout, so it is checked for null
		// first.
		if(findViewById(R.id.title_text_view)!=null)
			((TextView)findViewById(R.id.title_text_view)).setText(R.string.sett_advanced);
		getListView().setVerticalFadingEdgeEnabled(false);
		Global.setFontOnAll(findViewById(R.id.title_text_view));
	}
	
	@Override
	public void finish(){
		String loc=((ListPreference)findPreference("imgCacheLocation")).getValue();
		if(!initialCacheLocation.equals(loc)){
			final ProgressDialog dlg=new ProgressDialog(this);
			dlg.setMessage(getResources().getString(R.string.loading));
			dlg.show();
			dlg.setCancelable(false);
			new Thread(new Runnable(){
				public void run(){
					// The old cache is cleared before cacheDir is recomputed, so files under the
					// previous location are removed first.
					ImageCache.clear();
					runOnUiThread(new Runnable(){
						public void run(){
							ImageCache.cacheDir=ImageCache.getCacheDir();
							dlg.dismiss();
							// super.finish runs only after clearing completes, so the screen stays
							// open behind the progress dialog until then.
							SettingsAdvancedActivity.super.finish();
						}
					});
				}
			}).start();
		}else{
			super.finish();
		}
	}
}
