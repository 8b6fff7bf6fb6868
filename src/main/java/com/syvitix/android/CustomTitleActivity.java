/*
 * Base activity that sends every setContentView through a fresh CustomTitleActivityImpl, which
 * puts the title bar above the layout, and passes resume, pause and orientation changes on to it.
 * On a tablet inside TabletMainActivity, a menu button goes into the title's left container and
 * shows only in portrait. startActivity first offers each intent to startInParent, so title-bar
 * screens can open inside the host.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Activity whose content is wrapped by CustomTitleActivityImpl, which adds the custom title bar.
 * The Activity counterpart of CustomTitleListActivity; like it, hosted in TabletMainActivity it
 * gets a "menu" title button in portrait.
 */
public class CustomTitleActivity extends Activity {
	/**
	 * The title layout; subclasses set it before setContentView, which reads it.
	 */
	public int customTitleResID = R.layout.window_title;
	public CustomTitleActivityImpl impl;
	/**
	 * Passed to each new impl when it is built.
	 */
	public boolean inTab=false;
	private boolean titleHidden=false;
	private View menuBtn;

	public void onAttachedToWindow() {
		// Gives the window a 32-bit RGBA format.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * requestWindowFeature only works before setContentView, which is where the flag is copied
	 * into impl.
	 */
	protected void hideTitle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleHidden=true;
	}

	@Override
	public void setContentView(int layoutResID) {
		// A new impl is built on every call, so customTitleResID and inTab must be set before
		// setContentView.
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		impl.titleHidden=titleHidden;
		super.setContentView(impl.createContentView(layoutResID));
		// Runs after the content exists, because initMenuButton looks up the title's left
		// container.
		if(Global.isTablet && getParent() instanceof TabletMainActivity)
			initMenuButton();
	}
	@Override
	public void setContentView(View view) {
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		impl.titleHidden=titleHidden;
		super.setContentView(impl.createContentView(view));
		if(Global.isTablet && getParent() instanceof TabletMainActivity)
			initMenuButton();
	}

	public void addViewAtRight(View view){
		impl.addViewAtRight(view);
	}

	public void addViewAtLeft(View view){
		impl.addViewAtLeft(view);
		// The menu button is rebuilt after each left view, so it ends up last in the container.
		if(Global.isTablet && getParent() instanceof TabletMainActivity)
			initMenuButton();
	}

	public void onCreate(Bundle b){
		super.onCreate(b);
		// impl.onResume sets this again each time the screen returns.
		Global.currentContext=this;
	}

	@Override
	public void startActivity(Intent intent){
		// startInParent returns true when the host has already opened the screen.
		if(!CustomTitleActivityImpl.startInParent(this, intent))
			super.startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// impl stays null until setContentView runs (a subclass may finish before it).
		if(impl!=null){
			impl.onResume();
			if(menuBtn!=null)
				menuBtn.setVisibility(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
			if(!Global.isTablet)
				impl.resizeTitle(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(impl!=null)
			impl.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration cfg){
		super.onConfigurationChanged(cfg);
		if(menuBtn!=null)
			menuBtn.setVisibility(cfg.orientation==Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
		if(impl!=null && !Global.isTablet)
			impl.resizeTitle(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	private void initMenuButton(){
		// The earlier button is removed first, so repeated calls leave just one.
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
		((ViewGroup)findViewById(R.id.title_buttons_container_left)).addView(btn);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Any failure of the host's menu is logged and swallowed.
				try{
					((TabletMainActivity)getParent()).showPopupMenu(v);
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		});
		menuBtn.setVisibility(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
	}
}
