/*
 * Puts a map screen's content inside a CustomTitleActivityImpl title bar that is rebuilt on every
 * setContentView call, and forwards resume and pause to it. Call hideTitle before setContentView:
 * requestWindowFeature must come before content is set, and the hidden flag is copied into the
 * impl at that point.
 */
package com.syvitix.android;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.android.maps.MapActivity;

public abstract class CustomTitleMapActivity extends MapActivity {
	public CustomTitleActivityImpl impl;
	public int customTitleResID = R.layout.window_title;
	public boolean inTab=false;
	private boolean titleHidden=false;
	
	public void onAttachedToWindow() {
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	protected void hideTitle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleHidden=true;
	}
	
	@Override
	public void setContentView(int layoutResID) {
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
		// impl stays null until setContentView has run, so lifecycle forwarding skips it until
		// then.
		if(impl!=null)
			impl.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(impl!=null)
			impl.onPause();
	}
}
