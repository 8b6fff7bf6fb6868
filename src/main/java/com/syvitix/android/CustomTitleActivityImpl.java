package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The custom title bar of an activity: createContentView puts the title layout (customTitleResID)
 * above the content, showing the activity's title; buttons go into its left and right
 * containers. With resID 0 it only serves initGlobal.
 */
public class CustomTitleActivityImpl {
	public boolean titleHidden=false;
	private Activity activity;
	private int customTitleResID;
	private View title;

	public CustomTitleActivityImpl(Activity a, int customTitleResID, boolean inTab){
		activity=a;
		this.customTitleResID=customTitleResID;
	}

	public View createContentView(int layoutResID){
		return createContentView(View.inflate(activity, layoutResID, null));
	}

	public View createContentView(View content){
		if(titleHidden || customTitleResID==0)
			return content;
		LinearLayout wrap=new LinearLayout(activity);
		wrap.setOrientation(LinearLayout.VERTICAL);
		title=View.inflate(activity, customTitleResID, null);
		wrap.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Global.scale(48)));
		wrap.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		TextView tv=(TextView)title.findViewById(R.id.title_text_view);
		if(tv!=null)
			tv.setText(activity.getTitle());
		Global.setFontOnAll(title);
		return wrap;
	}

	public void addViewAtRight(View v){
		((ViewGroup)title.findViewById(R.id.title_buttons_container_right)).addView(v);
	}

	public void addViewAtLeft(View v){
		((ViewGroup)title.findViewById(R.id.title_buttons_container_left)).addView(v);
	}

	/** The activity on the screen is the one dialogs of the app attach to. */
	public void onResume(){
		Global.currentContext=activity;
	}

	public void onPause(){
	}

	/** Phones: a lower title bar in landscape. */
	public void resizeTitle(boolean landscape){
		if(title==null)
			return;
		ViewGroup.LayoutParams lp=title.getLayoutParams();
		lp.height=Global.scale(landscape ? 32 : 48);
		title.setLayoutParams(lp);
	}

	/**
	 * A screen hosted by TabletMainActivity opens the app's title-bar screens as pages of its
	 * section (startActivityInFragment: Back pops them) and gives true; the others, such as the
	 * full-screen photo viewer, video player, audio player and calls, start on their own.
	 */
	public static boolean startInParent(Activity activity, Intent intent){
		if(!(activity.getParent() instanceof TabletMainActivity) || intent.getComponent()==null)
			return false;
		try{
			Class<?> c=Class.forName(intent.getComponent().getClassName());
			if(!CustomTitleActivity.class.isAssignableFrom(c) && !CustomTitleListActivity.class.isAssignableFrom(c)
					|| c==CallActivity.class || c==NewVideoPlayerActivity.class || c==AudioPlayerActivity.class)
				return false;
		}catch(ClassNotFoundException x){
			return false;
		}
		((TabletMainActivity)activity.getParent()).startActivityInFragment(intent);
		return true;
	}

	/** Called before the window is set up, by activities that build their title bar themselves. */
	public void onCreate(){
		Global.currentContext=activity;
	}

	/**
	 * Restores the session and the screen fields when the app is entered through this activity
	 * rather than MainActivity (a share, a call, a link).
	 */
	public void initGlobal(){
		if(!Global.inited){
			SharedPreferences prefs=activity.getApplicationContext().getSharedPreferences((String)null, 0);
			if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				Global.inited=true;
			}
		}
		Global.res=activity.getResources();
		Global.displayDensity=activity.getResources().getDisplayMetrics().density;
	}
}
