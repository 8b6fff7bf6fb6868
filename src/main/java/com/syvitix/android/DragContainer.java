/*
 * Lets the user drag a panel in from the right edge by a handle bitmap, drawing a black area and
 * the handle at the panel's position. The listener l holds the panel x through setX/getX, and
 * offset is the panel's distance from the right edge used by onDraw, so l must be set before
 * touches or drawing. A touch that starts on the handle and never comes 100 px from the right edge
 * counts as a click and opens the activity with a slide. On release, an AlphaAnimation serves as a
 * timer whose ResizingInterpolator moves the panel on each frame.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class DragContainer extends FrameLayout{
	int dragAreaWidth=(int)(47*Global.displayDensity);
	boolean dragging=false;
	boolean isClick=false;
	float dragOffset;
	int offset=0xffffff;
	Bitmap btn;
	Paint blackPaint=new Paint();
	public OnDragListener l;
	boolean anim=false;
	
	public DragContainer(Context context) {
		super(context);
		init();
	}
	
	public DragContainer(Context context, AttributeSet atts){
		super(context, atts);
		init();
	}
	
	public DragContainer(Context context, AttributeSet atts, int defStyle){
		super(context, atts, defStyle);
		init();
	}
	
	public void init(){
		setWillNotDraw(false);
		btn=((BitmapDrawable)getResources().getDrawable(R.drawable.ic_now_playing)).getBitmap();
		blackPaint.setColor(0xff000000);
	}
	
	public boolean onTouchEvent(MotionEvent ev){
		boolean r=true;
		
		// A drag starts only on ACTION_DOWN within the handle's width of the right edge.
		// dragOffset keeps the finger's distance from that edge, so the panel does not jump under
		// the finger.
		if(ev.getAction()==MotionEvent.ACTION_DOWN && ev.getX()>getWidth()-btn.getWidth() && !dragging){
			dragOffset=(int)(getWidth()-ev.getX());
			dragging=true;
			l.onStartDrag();
			isClick=true;
		}
		if(!dragging){
			r=super.onTouchEvent(ev);
		}else{
			if(ev.getAction()==MotionEvent.ACTION_MOVE && dragging){
				if(ev.getX()<=getWidth()-100 && isClick)
					isClick=false;
				// Clamped to the width, so the panel never passes the right edge.
				l.setX(Math.min((int)(ev.getX()+dragOffset), getWidth()));
				offset=getWidth()-(int)(ev.getX()+dragOffset);
				invalidate();
			}
			if(ev.getAction()==MotionEvent.ACTION_UP || ev.getAction()==MotionEvent.ACTION_CANCEL){
				if(isClick && ev.getAction()==MotionEvent.ACTION_UP){
					l.openActivity(true);
					dragging=false;
				}else{
					// Integer math: width 480 gives 320. Releasing left of that opens the
					// activity, otherwise (or on a cancelled gesture) the panel slides back.
					if(ev.getAction()==MotionEvent.ACTION_UP && ev.getX()+dragOffset<getWidth()/3*2){
						AlphaAnimation aa=new AlphaAnimation(0.999f, 1f);
						ResizingInterpolator re=new ResizingInterpolator();
						re.initial=(int) (ev.getX()+dragOffset);
						aa.setInterpolator(re);
						aa.setDuration(100);
						startAnimation(aa);
						postDelayed(new Runnable(){
							
							@Override
							public void run() {
								l.openActivity(false);
								offset=0;
								invalidate();
							}
						}, 100);
						// Half a second after release, the panel x is reset to the full width.
						postDelayed(new Runnable(){
							
							@Override
							public void run() {
								l.setX(getWidth());
							}
						}, 500);
						dragging=false;
					}else{
						// While anim is true, onDraw keeps the offset set by the interpolator
						// instead of reading it from the listener.
						anim=true;
						AlphaAnimation aa=new AlphaAnimation(0.999f, 1f);
						ResizingInterpolator re=new ResizingInterpolator();
						// Moves from the release x back to the right edge. With width 480 and a
						// release at 300, initial2 is 300 and initial 180, so x runs from 300 to
						// 480.
						re.initial2=Math.min((int)(ev.getX()+dragOffset), getWidth());
						re.initial=getWidth()-re.initial2;
						re.forward=false;
						aa.setInterpolator(re);
						aa.setDuration(150);
						startAnimation(aa);
						dragging=false;
						postDelayed(new Runnable(){
							
							@Override
							public void run() {
								anim=false;
							}
						}, 150);
					}
				}
			}
		}
		return r;
	}
	
	public void onDraw(Canvas c){
		super.onDraw(c);
		if(!anim)
			offset=getWidth()-l.getX();
		c.drawRect(new Rect(getWidth()-offset, 0, getWidth(), getHeight()), blackPaint);
		c.drawBitmap(btn, getWidth()-offset-btn.getWidth(), 0, new Paint());
	}
	
	public interface OnDragListener{
		public void onStartDrag();
		public void openActivity(boolean slide);
		public void setX(int x);
		public int getX();
	}
	
	private class ResizingInterpolator extends DecelerateInterpolator{
		int initial=0;
		int initial2=0;
		boolean forward=true;
		public float getInterpolation(float _z){
			float z=super.getInterpolation(_z);
			if(forward){
				// Forward: x shrinks from initial to 0 as z goes from 0 to 1, so the panel slides
				// fully open.
				int x=(int)((1-z)*initial);
				l.setX(x);
				offset=getWidth()-x;
				post(new Runnable(){
					public void run(){
						invalidate();
					}
				});
			}else{
				int x=(int)(initial2+initial*z);
				l.setX(x);
				offset=getWidth()-x;
				invalidate();
			}
			return z;
		}
		
	}
}
