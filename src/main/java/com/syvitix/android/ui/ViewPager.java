/*
 * Lays the current page at x=0 and its neighbours at minus and plus the width, and keeps scrollX
 * as the offset from the current page, within [-width, width]. When a change of page is committed,
 * curItem moves and scrollX is shifted by one width the other way so the picture doesn't jump;
 * settleTo then animates scrollX back to 0. The items list holds the adapter's objects and
 * populate() trims it to the current page and its neighbours, always between startUpdate and
 * finishUpdate. Drags are taken once horizontal motion passes the touch slop, and a release
 * commits a page on distance or fling speed.
 */
package com.syvitix.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

/**
 * Pages side by side, swiped horizontally, from a PagerAdapter. Only the current page and its
 * neighbours exist; they are made when the pager is first measured, so the adapter may still be
 * filling its pages after setAdapter and setCurrentItem. With setLoop the page after the last is
 * the first, with setLoopBack the page before the first is the last.
 */
public class ViewPager extends ViewGroup {
	public static final int SCROLL_STATE_IDLE=0;
	public static final int SCROLL_STATE_DRAGGING=1;
	public static final int SCROLL_STATE_SETTLING=2;

	public interface OnPageChangeListener{
		/** position is the page at the left edge, offset the part of it scrolled away. */
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
		public void onPageSelected(int position);
		public void onPageScrollStateChanged(int state);
	}

	/**
	 * Ties an object returned by instantiateItem to the adapter position it was made for.
	 */
	private static class ItemInfo{
		Object object;
		int position;
	}

	private PagerAdapter adapter;
	private final ArrayList<ItemInfo> items=new ArrayList<ItemInfo>();
	private int curItem;
	/**
	 * measured stays false until the first onMeasure; before then populate() does nothing.
	 */
	private boolean loop, loopBack, measured;
	private OnPageChangeListener listener;
	private int scrollState=SCROLL_STATE_IDLE;
	/**
	 * lastX is the x of the previous event, so each move scrolls by its own delta.
	 */
	private float downX, downY, lastX;
	private boolean dragging;
	private VelocityTracker velocity;
	/**
	 * Non-null while the pager animates back to scrollX 0.
	 */
	private ValueAnimator settle;
	private int touchSlop, minFling;

	public ViewPager(Context context){
		super(context);
		ViewConfiguration vc=ViewConfiguration.get(context);
		touchSlop=vc.getScaledTouchSlop();
		minFling=vc.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(PagerAdapter a){
		// The old adapter's pages are destroyed in one update, and it is detached so its
		// notifyDataSetChanged no longer reaches this pager.
		if(adapter!=null){
			adapter.startUpdate(this);
			for(ItemInfo ii:items)
				adapter.destroyItem(this, ii.position, ii.object);
			adapter.finishUpdate(this);
			adapter.setPager(null);
		}
		items.clear();
		adapter=a;
		curItem=0;
		// The current page is reset to 0, so any leftover scroll offset is dropped.
		scrollTo(0, 0);
		if(a!=null)
			a.setPager(this);
		populate();
		requestLayout();
	}

	public PagerAdapter getAdapter(){
		return adapter;
	}

	public int getCurrentPage(){
		return curItem;
	}

	public void setOnPageChangeListener(OnPageChangeListener l){
		listener=l;
	}

	public void setLoop(boolean loop){
		this.loop=loop;
		populate();
		requestLayout();
	}

	public void setLoopBack(boolean loopBack){
		this.loopBack=loopBack;
		populate();
		requestLayout();
	}

	public void setCurrentItem(int item, boolean smoothScroll){
		// Clamps to the adapter's range; with no adapter or no pages the item is kept as given.
		if(adapter!=null && adapter.getCount()>0)
			item=Math.max(0, Math.min(item, adapter.getCount()-1));
		if(item==curItem)
			return;
		// end() jumps the settle to its final state and runs its end callback, so the scroll is 0
		// and the state idle before the page changes.
		if(settle!=null)
			settle.end();
		// Worked out before curItem changes, because next() and prev() depend on it; a jump of
		// more than one page gets dir 0 and no animation.
		int dir=item==next() ? 1 : (item==prev() ? -1 : 0);
		curItem=item;
		if(smoothScroll && dir!=0 && getWidth()>0){
			// Going to the next page with width 480, scrollX becomes -480: the old page is now the
			// left neighbour at -480, so the screen still shows it until the settle brings scrollX
			// to 0.
			scrollTo(getScrollX()-dir*getWidth(), 0);
			showPages();
			if(listener!=null)
				listener.onPageSelected(item);
			settleTo();
			return;
		}
		scrollTo(0, 0);
		showPages();
		if(listener!=null){
			listener.onPageSelected(item);
			listener.onPageScrolled(item, 0, 0);
		}
	}

	private int count(){
		return adapter==null ? 0 : adapter.getCount();
	}

	private int prev(){
		if(curItem>0)
			return curItem-1;
		// -1 means no page; looping needs at least two pages so the neighbour isn't the current
		// page itself.
		return loopBack && count()>1 ? count()-1 : -1;
	}

	private int next(){
		if(curItem<count()-1)
			return curItem+1;
		return loop && count()>1 ? 0 : -1;
	}

	/** Where a page lies: 0 on screen, 1 right of it, -1 left of it; 2 when it isn't shown. */
	private int place(int position){
		// With two pages and both loops on, next() and prev() name the same page; next is checked
		// first, so it lies to the right.
		if(position==curItem)
			return 0;
		if(position==next())
			return 1;
		if(position==prev())
			return -1;
		return 2;
	}

	/** Makes the current page and its neighbours and drops the others. */
	private void populate(){
		if(adapter==null || !measured)
			return;
		int count=adapter.getCount();
		// Pulls curItem back into range when the adapter shrank.
		if(curItem>=count)
			curItem=Math.max(0, count-1);
		adapter.startUpdate(this);
		// Walking backwards lets remove(i) run without skipping the next entry.
		for(int i=items.size()-1;i>=0;i--){
			ItemInfo ii=items.get(i);
			if(count==0 || place(ii.position)==2){
				adapter.destroyItem(this, ii.position, ii.object);
				items.remove(i);
			}
		}
		if(count>0)
			for(int pos:new int[]{curItem, next(), prev()}){
				if(pos<0 || find(pos)!=null)
					continue;
				ItemInfo ii=new ItemInfo();
				ii.position=pos;
				ii.object=adapter.instantiateItem(this, pos);
				items.add(ii);
			}
		adapter.finishUpdate(this);
	}

	private ItemInfo find(int position){
		for(ItemInfo ii:items)
			if(ii.position==position)
				return ii;
		return null;
	}

	/**
	 * Linear search, matching a child view to its item through the adapter.
	 */
	private ItemInfo infoForChild(View child){
		for(ItemInfo ii:items)
			if(ii.object!=null && adapter.isViewFromObject(child, ii.object))
				return ii;
		return null;
	}

	/** From PagerAdapter.notifyDataSetChanged: pages are moved or dropped as getItemPosition says. */
	void dataSetChanged(){
		adapter.startUpdate(this);
		for(int i=items.size()-1;i>=0;i--){
			ItemInfo ii=items.get(i);
			// POSITION_UNCHANGED (-1) keeps the stored position, any value from 0 up replaces it,
			// and POSITION_NONE drops the page.
			int pos=adapter.getItemPosition(ii.object);
			if(pos==PagerAdapter.POSITION_NONE){
				adapter.destroyItem(this, ii.position, ii.object);
				items.remove(i);
			}else if(pos>=0){
				ii.position=pos;
			}
		}
		adapter.finishUpdate(this);
		// Then the pages now out of range are dropped and missing neighbours made.
		populate();
		requestLayout();
	}

	/** populate() and lay the pages out at once, for page changes between layouts. */
	private void showPages(){
		populate();
		if(getWidth()>0){
			measurePages(getWidth(), getHeight());
			// Called with the pager's own bounds, so r-l equals the width used for the page
			// offsets.
			onLayout(false, getLeft(), getTop(), getRight(), getBottom());
		}
		requestLayout();
	}

	private void measurePages(int w, int h){
		// Each page gets the inner size, padding removed, never below 0.
		int ws=MeasureSpec.makeMeasureSpec(Math.max(0, w-getPaddingLeft()-getPaddingRight()), MeasureSpec.EXACTLY);
		int hs=MeasureSpec.makeMeasureSpec(Math.max(0, h-getPaddingTop()-getPaddingBottom()), MeasureSpec.EXACTLY);
		for(int i=0;i<getChildCount();i++)
			getChildAt(i).measure(ws, hs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// the pages take all the room there is, whatever the layout params say
		int w=getDefaultSize(0, widthMeasureSpec), h=getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		// The first measure is where the pages are first made, since earlier populate() calls did
		// nothing.
		if(!measured){
			measured=true;
			populate();
		}
		measurePages(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		int w=r-l;
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			ItemInfo ii=infoForChild(child);
			// x is place times the width plus the left padding: with width 480 the right neighbour
			// starts at 480; a child with no item, or no longer shown, goes to 960, beyond the
			// reachable scroll range.
			int x=(ii==null ? 2 : place(ii.position))*w+getPaddingLeft();
			child.layout(x, getPaddingTop(), x+child.getMeasuredWidth(), getPaddingTop()+child.getMeasuredHeight());
		}
	}

	private void setScrollState(int state){
		if(scrollState==state)
			return;
		scrollState=state;
		if(listener!=null)
			listener.onPageScrollStateChanged(state);
	}

	private void dispatchScrolled(){
		if(listener==null || getWidth()==0)
			return;
		int x=getScrollX(), w=getWidth();
		// For x from 0 up, the current page is at the left edge with x/w of it scrolled away; for
		// negative x it is the left neighbour: with w 480 and x -120 that is prev() at 0.75, 360
		// pixels.
		if(x>=0)
			listener.onPageScrolled(curItem, (float)x/w, x);
		else
			listener.onPageScrolled(prev(), (float)(w+x)/w, w+x);
	}

	/** Scrolls the current page back into place, then reports it settled. */
	private void settleTo(){
		setScrollState(SCROLL_STATE_SETTLING);
		// Animates from wherever the scroll is to 0, over a committed page change or back to the
		// same page.
		settle=ValueAnimator.ofInt(getScrollX(), 0);
		settle.setDuration(250);
		settle.setInterpolator(new DecelerateInterpolator());
		settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			public void onAnimationUpdate(ValueAnimator a){
				scrollTo((Integer)a.getAnimatedValue(), 0);
				dispatchScrolled();
			}
		});
		settle.addListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator a){
				settle=null;
				// Lands exactly on 0, then drops the page that left the range after a committed
				// change.
				scrollTo(0, 0);
				dispatchScrolled();
				populate();
				requestLayout();
				setScrollState(SCROLL_STATE_IDLE);
			}
		});
		settle.start();
	}

	private boolean startDrag(MotionEvent ev){
		float dx=ev.getX()-downX, dy=ev.getY()-downY;
		// A drag needs motion past the slop that is more horizontal than vertical, so vertical
		// scrolling in a parent still works.
		if(Math.abs(dx)>touchSlop && Math.abs(dx)>Math.abs(dy)){
			dragging=true;
			lastX=ev.getX();
			if(getParent()!=null)
				getParent().requestDisallowInterceptTouchEvent(true);
			setScrollState(SCROLL_STATE_DRAGGING);
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// With no pages, touches go through untouched.
		if(count()==0)
			return false;
		switch(ev.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				downX=lastX=ev.getX();
				downY=ev.getY();
				dragging=false;
				// A touch during the settle finishes it at once, so the new drag starts from a
				// settled page.
				if(settle!=null)
					settle.end();
				break;
			case MotionEvent.ACTION_MOVE:
				if(!dragging)
					startDrag(ev);
				break;
		}
		if(dragging)
			track(ev);
		// Returning true sends the rest of the gesture to onTouchEvent.
		return dragging;
	}

	private void track(MotionEvent ev){
		if(velocity==null)
			velocity=VelocityTracker.obtain();
		velocity.addMovement(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		if(count()==0)
			return false;
		// Every event feeds the velocity tracker, including those seen before the drag began.
		track(ev);
		int w=getWidth();
		switch(ev.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				downX=lastX=ev.getX();
				downY=ev.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if(!dragging && !startDrag(ev))
					return true;
				// Moving the finger left raises scrollX; the clamp allows one width each way, and
				// 0 on a side with no neighbour.
				int x=getScrollX()+(int)(lastX-ev.getX());
				x=Math.max(prev()==-1 ? 0 : -w, Math.min(next()==-1 ? 0 : w, x));
				lastX=ev.getX();
				if(x!=getScrollX()){
					scrollTo(x, 0);
					dispatchScrolled();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(!dragging)
					return true;
				dragging=false;
				// Velocity in pixels per second, for comparing with the fling threshold.
				velocity.computeCurrentVelocity(1000);
				float v=velocity.getXVelocity();
				velocity.recycle();
				velocity=null;
				int sx=getScrollX(), dir=0;
				// A cancel never commits. With width 480, scrollX 200 and a quick fling leftward
				// beyond minFling go to the next page; scrollX 300 commits even when slow, as it
				// passes half the width.
				if(ev.getActionMasked()==MotionEvent.ACTION_UP){
					if(sx>0 && (sx>w/2 || v<-minFling))
						dir=1;
					else if(sx<0 && (-sx>w/2 || v>minFling))
						dir=-1;
				}
				if(dir!=0){
					curItem=dir>0 ? next() : prev();
					// The same shift as in setCurrentItem: the old page stays on screen while the
					// settle brings in the new one.
					scrollTo(sx-dir*w, 0);
					showPages();
					if(listener!=null)
						listener.onPageSelected(curItem);
				}
				// Settles in every case, either back onto the same page or onto the newly selected
				// one.
				settleTo();
				return true;
		}
		return true;
	}

	@Override
	protected Parcelable onSaveInstanceState(){
		Bundle b=new Bundle();
		b.putParcelable("super", super.onSaveInstanceState());
		b.putInt("cur", curItem);
		if(adapter!=null)
			b.putParcelable("adapter", adapter.saveState());
		return b;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state){
		// Expects the Bundle that onSaveInstanceState built.
		Bundle b=(Bundle)state;
		super.onRestoreInstanceState(b.getParcelable("super"));
		if(adapter!=null)
			adapter.restoreState(b.getParcelable("adapter"), getClass().getClassLoader());
		// The saved page is clamped to the adapter's count; if it equals the current page nothing
		// changes.
		setCurrentItem(b.getInt("cur"), false);
	}
}
