package com.syvitix.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Activity whose content is wrapped by CustomTitleActivityImpl, which adds the custom title bar.
 * The Activity counterpart of CustomTitleListActivity.
 */
public class CustomTitleActivity extends Activity {
	public int customTitleResID = R.layout.window_title;
	public CustomTitleActivityImpl impl;
	public boolean inTab=false;
	private boolean titleHidden=false;

	public void onAttachedToWindow() {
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
	}
	@Override
	public void setContentView(View view) {
		impl=new CustomTitleActivityImpl(this, customTitleResID, inTab);
		impl.titleHidden=titleHidden;
		super.setContentView(impl.createContentView(view));
	}

	public void addViewAtRight(View view){
		impl.addViewAtRight(view);
	}

	public void addViewAtLeft(View view){
		impl.addViewAtLeft(view);
	}

	public void showProgress(){}
	public void hideProgress(){}

	public void onCreate(Bundle b){
		super.onCreate(b);
		Global.currentContext=this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// impl stays null until setContentView runs (a subclass may finish before it).
		if(impl!=null){
			impl.onResume();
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
		if(impl!=null && !Global.isTablet)
			impl.resizeTitle(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
}
