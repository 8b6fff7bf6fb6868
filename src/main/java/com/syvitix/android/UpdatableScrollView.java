/*
 * A scroll view with a pull-down refresh header and a near-bottom trigger. Dragging the header
 * moves an int state from STATE_PULL to STATE_RELEASE once the view with id 5 grows past
 * refreshViewH, and back when it shrinks. Releasing past that height sets STATE_REFRESHING and
 * calls onRefresh. The owner must then call refreshDone to reset the header. Scrolling close to
 * the bottom calls onUpdate once, until canUpdate is set to true again.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdatableScrollView extends OverScrollView{
	
	public static final int STATE_PULL=0;
	public static final int STATE_RELEASE=1;
	public static final int STATE_REFRESHING=2;
	
	/**
	 * Nothing here changes this from 0, so onUpdate fires as soon as the scroll offset passes the
	 * largest possible offset.
	 */
	int updateViewHeight=0;
	RotateAnimation flipAnimation;
	RotateAnimation reverseFlipAnimation;
	/**
	 * Cleared just before onUpdate is called, which blocks repeat calls until the owner sets it
	 * back to true.
	 */
	public boolean canUpdate=true;
	public OnUpdateListener listener=null;
	public OnScrollListener scrollListener=null;
	/**
	 * At a display density of 2.0, this is 110 px.
	 */
	int refreshViewH=(int)(55*Global.displayDensity);
	int state=STATE_PULL;
	/**
	 * Holds milliseconds, which are divided by 1000 into int seconds for the date texts.
	 */
	public long lastUpdated=0;
	
	public UpdatableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UpdatableScrollView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public UpdatableScrollView(Context context){
		super(context);
	}
	
	public void init(){
		super.init();
		// fillAfter keeps the arrow at its end angle between the two 100 ms flips.
		flipAnimation=new RotateAnimation(0.0f, -180.0f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(100);
		flipAnimation.setFillAfter(true);
		reverseFlipAnimation=new RotateAnimation(-180.0f, 0.0f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(100);
		reverseFlipAnimation.setFillAfter(true);
		lastUpdated=System.currentTimeMillis();
		((ProgressBar)findViewById(R.id.p2r_progressbar)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		((TextView)findViewById(R.id.p2r_text1)).setText(R.string.pull_to_refresh);
		((TextView)findViewById(R.id.p2r_text2)).setText(getResources().getString(R.string.updated)+" "+Global.langDate(getResources(), (int)(lastUpdated/1000)));
	}
	
	protected void onScrollChanged (int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		if(scrollListener!=null)
			scrollListener.onScrollChanged(t);
		// With a 2000 px child and an 800 px view, onUpdate fires once t reaches 1201. This is
		// skipped while a refresh runs.
		if(t>getChildAt(0).getHeight()-getHeight()-updateViewHeight && listener!=null && canUpdate && state!=STATE_REFRESHING){
			canUpdate=false;
			listener.onUpdate();
		}
	}
	
	@Override
	public void endDraggingTop(boolean anim){
		if(findViewById(5).getHeight()>refreshViewH && anim && state!=STATE_REFRESHING){
			// Set before super.endDraggingTop runs, so the superclass can use this height when the
			// drag ends.
			collapsedTopH=refreshViewH;
			if(listener!=null)
				listener.onRefresh();
			state=STATE_REFRESHING;
			findViewById(R.id.p2r_arrow).clearAnimation();
			findViewById(R.id.p2r_arrow).setVisibility(View.GONE);
			findViewById(R.id.p2r_progressbar).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.p2r_text1)).setText(R.string.refreshing);
			findViewById(R.id.p2r_text2).setVisibility(View.GONE);
		}
		super.endDraggingTop(anim);
	}
	
	/**
	 * Both comparisons are strict, so a height of exactly refreshViewH leaves the state unchanged.
	 */
	public void onDragTop(int h){
		if(findViewById(5).getHeight()>refreshViewH && state==STATE_PULL){
			findViewById(R.id.p2r_arrow).startAnimation(flipAnimation);
			state=STATE_RELEASE;
			((TextView)findViewById(R.id.p2r_text1)).setText(R.string.release_to_refresh);
		}
		if(findViewById(5).getHeight()<refreshViewH && state==STATE_RELEASE){
			findViewById(R.id.p2r_arrow).startAnimation(reverseFlipAnimation);
			state=STATE_PULL;
			((TextView)findViewById(R.id.p2r_text1)).setText(R.string.pull_to_refresh);
		}
	}
	
	protected void startDraggingTop(MotionEvent ev){
		super.startDraggingTop(ev);
		((TextView)findViewById(R.id.p2r_text2)).setText(getResources().getString(R.string.updated)+" "+Global.langDateRelative((int)(lastUpdated/1000), getResources()));
	}
	
	/**
	 * Reverses the REFRESHING setup from endDraggingTop and sets draggingTop before
	 * super.endDraggingTop(true).
	 */
	public void refreshDone(){
		findViewById(R.id.p2r_arrow).setVisibility(View.VISIBLE);
		findViewById(R.id.p2r_progressbar).setVisibility(View.GONE);
		collapsedTopH=0;
		draggingTop=true;
		state=STATE_PULL;
		lastUpdated=System.currentTimeMillis();
		((TextView)findViewById(R.id.p2r_text1)).setText(R.string.pull_to_refresh);
		findViewById(R.id.p2r_text2).setVisibility(View.VISIBLE);
		super.endDraggingTop(true);
	}
	
	public static interface OnUpdateListener{
		public void onRefresh();
		public void onUpdate();
	}
	
	public static interface OnScrollListener{
		public void onScrollChanged(int y);
	}
}
