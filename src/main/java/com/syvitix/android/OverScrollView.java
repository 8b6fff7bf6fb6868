package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A scroll view whose content starts with a spacer view of id 5 (the owner adds it, then calls
 * init). Pulling down at the top stretches the spacer (onDragTop is told its height); on release
 * endDraggingTop brings it back to collapsedTopH. onScrollEndListener hears where the view stands
 * when scrolling stops and after postScrollEnd.
 */
public class OverScrollView extends ScrollView {
	public boolean isAligned=false;
	public OnScrollEndListener onScrollEndListener;
	protected int collapsedTopH=0;
	protected boolean draggingTop=false;
	private View topSpacer;
	private float dragStartY, lastY;
	private int animFromH;

	private Runnable scrollEnd=new Runnable(){
		public void run(){
			if(onScrollEndListener!=null)
				onScrollEndListener.onScrollEnd(getScrollY(), getHeight());
		}
	};

	public OverScrollView(Context context) {
		super(context);
	}

	public OverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(){
		topSpacer=findViewById(5);
	}

	public void postScrollEnd(){
		removeCallbacks(scrollEnd);
		post(scrollEnd);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		removeCallbacks(scrollEnd);
		postDelayed(scrollEnd, 100);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(topSpacer==null)
			return super.dispatchTouchEvent(ev);
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			lastY=ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if(!draggingTop && getScrollY()==0 && ev.getY()>lastY){
				// The children lose the touch that has become a pull.
				MotionEvent c=MotionEvent.obtain(ev);
				c.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(c);
				c.recycle();
				dragStartY=ev.getY();
				startDraggingTop(ev);
			}
			lastY=ev.getY();
			if(draggingTop){
				int h=collapsedTopH+(int)(ev.getY()-dragStartY)/2;
				if(h<collapsedTopH){
					// Pushed back up past the start: the pull ends and the view scrolls again.
					setTopH(collapsedTopH);
					draggingTop=false;
					// The scroll view had the touch cancelled, so it is given a fresh start.
					MotionEvent d=MotionEvent.obtain(ev);
					d.setAction(MotionEvent.ACTION_DOWN);
					super.onTouchEvent(d);
					d.recycle();
					break;
				}
				setTopH(h);
				onDragTop(h);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(draggingTop){
				endDraggingTop(ev.getAction()==MotionEvent.ACTION_UP);
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	protected void startDraggingTop(MotionEvent ev){
		draggingTop=true;
	}

	/** Called while the top spacer is pulled, with its height. */
	public void onDragTop(int h){
	}

	/** Brings the top spacer back to collapsedTopH, animated or at once. */
	public void endDraggingTop(boolean anim){
		if(!draggingTop)
			return;
		draggingTop=false;
		if(!anim){
			setTopH(collapsedTopH);
			return;
		}
		animFromH=topSpacer.getHeight();
		MethodAnimation a=new MethodAnimation(this, "onCollapseAnim", null);
		a.setDuration(200);
		startAnimation(a);
	}

	/** A frame of endDraggingTop's animation (called by name from MethodAnimation). */
	public void onCollapseAnim(float t){
		setTopH(animFromH+Math.round((collapsedTopH-animFromH)*t));
	}

	private void setTopH(int h){
		ViewGroup.LayoutParams lp=topSpacer.getLayoutParams();
		lp.height=h;
		topSpacer.setLayoutParams(lp);
	}

	public static interface OnScrollEndListener{
		public void onScrollEnd(int top, int bottom);
	}
}
