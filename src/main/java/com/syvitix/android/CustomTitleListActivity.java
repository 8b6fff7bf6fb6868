/*
 * Wraps a list screen's content in a title bar built by CustomTitleActivityImpl, and forwards
 * lifecycle calls, title buttons and navigation to it. Each setContentView call creates a new impl
 * from customTitleResID and inTab, so set those fields before it; addViewAtRight/Left and onResume
 * use that impl afterwards. On a tablet whose parent is TabletMainActivity, a menu button goes
 * into the left title container and shows only in portrait. On phones, the title is resized for
 * landscape on resume and on configuration change.
 */
package com.syvitix.android;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public class CustomTitleListActivity extends ListActivity
{
	/**
	 * Read only when setContentView builds the impl, so a change made afterwards does not affect
	 * the current title.
	 */
	public int customTitleResID = R.layout.window_title;
	public CustomTitleActivityImpl impl;
	public boolean inTab=false;
	
	private View menuBtn;

	public void onAttachedToWindow() {
		// Requests a 32-bit RGBA window surface once the window is attached.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void setContentView(int layoutResID) {
		impl = new CustomTitleActivityImpl(this, customTitleResID, inTab);
		super.setContentView(impl.createContentView(layoutResID));
		// The menu button is added only when this screen is hosted inside the tablet main
		// activity, whose popup menu it opens.
		if (Global.isTablet && getParent() instanceof TabletMainActivity)
			initMenuButton();
	}
	@Override
	public void setContentView(View view) {
		impl = new CustomTitleActivityImpl(this, customTitleResID, inTab);
		super.setContentView(impl.createContentView(view));
		if (Global.isTablet && getParent() instanceof TabletMainActivity)
			initMenuButton();
	}
	
	public void addViewAtRight(View view) {
		impl.addViewAtRight(view);
	}
	
	public void addViewAtLeft(View view){
		impl.addViewAtLeft(view);
		// Rebuilding the menu button moves it after the newly added left view; initMenuButton
		// removes the old one first, so it is not duplicated.
		if (Global.isTablet && getParent() instanceof TabletMainActivity)
			initMenuButton();
	}
	
	public void showProgress(){}
	public void hideProgress(){}
	
	public void onCreate(Bundle b){
		super.onCreate(b);
		Global.currentContext=this;
	}

	@Override
	public void startActivity(Intent intent){
		// Launches the intent here only when startInParent reports that it did not handle it.
		if(!CustomTitleActivityImpl.startInParent(this, intent))
			super.startActivity(intent);
	}


	public void onResume() {
		super.onResume();
		impl.onResume();
		if(menuBtn!=null)
			menuBtn.setVisibility(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
		if(!Global.isTablet)
			impl.resizeTitle(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	public void onPause() {
		super.onPause();
		impl.onPause();
	}

	/**
	 * Focuses the search field and opens the keyboard if the layout has one, otherwise opens the
	 * user search screen; it returns false in both cases.
	 */
	public boolean onSearchRequested() {
		if(findViewById(R.id.search_edit)!=null){
			findViewById(R.id.search_edit).requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(findViewById(R.id.search_edit), 0);
		}else{
			Intent intent = new Intent(this, UsersSearchActivity.class);
			startActivity(intent);
		}
	    return false;
	}
	@Override
	public void onConfigurationChanged(Configuration cfg){
		super.onConfigurationChanged(cfg);
		if(menuBtn!=null)
			menuBtn.setVisibility(cfg.orientation==Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
		if(!Global.isTablet)
			impl.resizeTitle(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	private void initMenuButton(){
		// Detaches any earlier menu button first, so repeated calls leave a single button in the
		// title.
		if(menuBtn!=null && menuBtn.getParent() instanceof ViewGroup)
			((ViewGroup)menuBtn.getParent()).removeView(menuBtn);
		TitleBarButton btn=new TitleBarButton(this, getResources().getString(R.string.menu), 0);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.bottomMargin=lp.topMargin=Global.scale(3);
		lp.width=Global.scale(80);
		lp.leftMargin=Global.scale(1);
		btn.setLayoutParams(lp);
		Global.setFontOnAll(btn);
		menuBtn=btn;
		((ViewGroup) findViewById(R.id.title_buttons_container_left)).addView(btn);
		btn.setOnClickListener(new View.OnClickListener(){ @Override
			public void onClick(View arg0) {
				// Any exception from the cast or from showing the popup is logged and the click is
				// otherwise ignored.
				try{((TabletMainActivity)getParent()).showPopupMenu(arg0); }catch(Exception x) {Log.w("vk", x);}
			}
		});
		menuBtn.setVisibility(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
	}
}
