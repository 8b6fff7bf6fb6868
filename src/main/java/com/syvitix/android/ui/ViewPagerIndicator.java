package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.syvitix.android.Global;
import com.syvitix.android.R;

/**
 * The title strip of a ViewPager: the current page's title in the middle, its neighbours' at the
 * sides (an arrow shows there is one), moving along as the pager scrolls (onPageScrolled).
 * Tapping a side title turns to that page. It passes the pager's events on to its own listener.
 */
public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	private String[] titles=new String[0];
	private boolean lowercase=true;
	/** The page in the middle, with the fraction scrolled towards the next one. */
	private float position;
	private Drawable bg, arrowLeft, arrowRight;
	private int activeColor, inactiveColor;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The text shadow of the titles: the colour under the middle title and under the others. */
	private int shadowActive, shadowInactive;
	private boolean shadow;

	public ViewPagerIndicator(Context context, ViewPager pager){
		this(context, pager, R.drawable.bg_navbar, R.drawable.ic_nav_arrow_left, R.drawable.ic_nav_arrow_right, 0xFF45688E, 0xFF8FA2B8);
	}

	public ViewPagerIndicator(Context context, ViewPager pager, int bgRes, int arrowLeftRes, int arrowRightRes, int activeColor, int inactiveColor){
		super(context);
		this.pager=pager;
		bg=getResources().getDrawable(bgRes);
		arrowLeft=getResources().getDrawable(arrowLeftRes);
		arrowRight=getResources().getDrawable(arrowRightRes);
		this.activeColor=activeColor;
		this.inactiveColor=inactiveColor;
		paint.setTextSize(Global.scale(15));
		paint.setTextAlign(Paint.Align.CENTER);
		if(Global.boldFont!=null)
			paint.setTypeface(Global.boldFont);
	}

	public void setShadow(int active, int inactive){
		shadowActive=active;
		shadowInactive=inactive;
		shadow=true;
		invalidate();
	}

	public void setTitles(String[] titles){
		this.titles=titles;
		invalidate();
	}

	public void setTitlesInLowercase(boolean lc){
		lowercase=lc;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l){
		listener=l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(Global.scale(38), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas c){
		int w=getWidth(), h=getHeight();
		bg.setBounds(0, 0, w, h);
		bg.draw(c);
		int n=titles.length;
		if(n==0)
			return;
		float y=h/2-(paint.descent()+paint.ascent())/2;
		int cur=Math.round(position);
		for(int i=Math.max(0, cur-1);i<=Math.min(n-1, cur+1);i++){
			float d=i-position;
			// the middle title is centred, a neighbour sits at a quarter from the side
			float x=w/2+d*w*0.35f;
			boolean active=Math.abs(d)<0.5f;
			paint.setColor(active ? activeColor : inactiveColor);
			if(shadow)
				paint.setShadowLayer(1, 0, active ? -1 : 1, active ? shadowActive : shadowInactive);
			String t=titles[i]==null ? "" : (lowercase ? titles[i].toLowerCase() : titles[i]);
			c.drawText(t, x, y, paint);
		}
		int aw=arrowLeft.getIntrinsicWidth(), ah=arrowLeft.getIntrinsicHeight();
		if(cur>0){
			arrowLeft.setBounds(Global.scale(4), (h-ah)/2, Global.scale(4)+aw, (h+ah)/2);
			arrowLeft.draw(c);
		}
		aw=arrowRight.getIntrinsicWidth();
		ah=arrowRight.getIntrinsicHeight();
		if(cur<n-1){
			arrowRight.setBounds(w-Global.scale(4)-aw, (h-ah)/2, w-Global.scale(4), (h+ah)/2);
			arrowRight.draw(c);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if(ev.getAction()==MotionEvent.ACTION_UP){
			int cur=Math.round(position);
			if(ev.getX()<getWidth()/3 && cur>0)
				pager.setCurrentItem(cur-1, true);
			else if(ev.getX()>getWidth()*2/3 && cur<titles.length-1)
				pager.setCurrentItem(cur+1, true);
		}
		return true;
	}

	public void onPageScrolled(int pos, float offset, int offsetPixels){
		position=pos+offset;
		invalidate();
		if(listener!=null)
			listener.onPageScrolled(pos, offset, offsetPixels);
	}

	public void onPageSelected(int pos){
		if(listener!=null)
			listener.onPageSelected(pos);
	}

	public void onPageScrollStateChanged(int state){
		if(listener!=null)
			listener.onPageScrollStateChanged(state);
	}
}
