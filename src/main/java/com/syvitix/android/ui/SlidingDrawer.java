/*
 * Places handle and content as one unit at either the open or the closed top, with the content
 * hanging under the handle. While a drag or slide runs, onLayout does nothing and both children
 * are shifted together with offsetTopAndBottom, so a layout pass can't snap them back mid-move.
 * The opened field changes only in done(), which hides the content when closed, asks for a layout
 * and calls the listeners. Touches are taken on a down inside the handle; the drag begins past the
 * touch slop, and a release either toggles the drawer on a tap or slides it to the nearer end.
 */
package com.syvitix.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.syvitix.android.Global;
import com.syvitix.android.MainActivity;
import com.syvitix.android.R;

/**
 * A drawer that slides up from the bottom: closed, only its handle shows at the bottom; open,
 * the handle sits at topOffset with the content below it. Dragging the handle moves it, a tap
 * on it opens or closes it (allowSingleTap, animateOnClick). Its children are named by the
 * "handle" and "content" attributes (declare-styleable SlidingDrawer); it slides vertically only.
 */
public class SlidingDrawer extends ViewGroup {
	public interface OnDrawerOpenListener{
		public void onDrawerOpened();
	}

	public interface OnDrawerCloseListener{
		public void onDrawerClosed();
	}

	public interface OnDrawerScrollListener{
		public void onScrollStarted();
		public void onScrollEnded();
	}

	/**
	 * topOffset is the handle's top when open; bottomOffset is added to its top when closed.
	 */
	private int handleId, contentId, topOffset, bottomOffset;
	private boolean allowSingleTap, animateOnClick;
	private View handle, content;
	/**
	 * tracking runs from a down on the handle until up or cancel; moved turns true once the finger
	 * passes the touch slop.
	 */
	private boolean opened, tracking, moved;
	/**
	 * trackOffset is the finger's distance below the handle's top, so the handle doesn't jump
	 * under the finger when dragging begins.
	 */
	private float downY, trackOffset;
	/**
	 * Non-null only while a slide runs; onLayout and onInterceptTouchEvent both check it.
	 */
	private ValueAnimator anim;
	private int touchSlop;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;
	private OnDrawerScrollListener scrollListener;

	public SlidingDrawer(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer);
		handleId=a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
		contentId=a.getResourceId(R.styleable.SlidingDrawer_content, 0);
		topOffset=(int)a.getDimension(R.styleable.SlidingDrawer_topOffset, 0);
		bottomOffset=(int)a.getDimension(R.styleable.SlidingDrawer_bottomOffset, 0);
		allowSingleTap=a.getBoolean(R.styleable.SlidingDrawer_allowSingleTap, true);
		animateOnClick=a.getBoolean(R.styleable.SlidingDrawer_animateOnClick, true);
		// The TypedArray must be recycled once all attributes are read.
		a.recycle();
		touchSlop=ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		handle=findViewById(handleId);
		content=findViewById(contentId);
		if(handle==null || content==null)
			throw new IllegalArgumentException("The handle and the content must be children of the drawer");
		// The drawer starts closed, so the content stays hidden until prepare().
		content.setVisibility(GONE);
	}

	public View getContent(){
		return content;
	}

	public boolean isOpened(){
		return opened;
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener l){
		openListener=l;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener l){
		closeListener=l;
	}

	public void setOnDrawerScrollListener(OnDrawerScrollListener l){
		scrollListener=l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int w=MeasureSpec.getSize(widthMeasureSpec), h=MeasureSpec.getSize(heightMeasureSpec);
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		// The content gets the full width and the height left below the open handle: with h 800, a
		// 60 handle and topOffset 40 it is 700, never below 0.
		content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, h-handle.getMeasuredHeight()-topOffset), MeasureSpec.EXACTLY));
		setMeasuredDimension(w, h);
	}

	private int openTop(){
		return topOffset;
	}

	/** The main screen's drawer spans its tab bar (48dp, ExtendedTabBar): closed, its handle sits above the bar. */
	private int closedTop(){
		// A positive bottomOffset pushes the closed handle further down.
		return getHeight()-handle.getMeasuredHeight()+bottomOffset-(getContext() instanceof MainActivity ? Global.scale(48) : 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		// Skipped during a drag or slide, since a layout would put both children back at the
		// resting top.
		if(tracking || anim!=null)
			return;
		int top=opened ? openTop() : closedTop();
		handle.layout(0, top, handle.getMeasuredWidth(), top+handle.getMeasuredHeight());
		content.layout(0, top+handle.getMeasuredHeight(), content.getMeasuredWidth(), top+handle.getMeasuredHeight()+content.getMeasuredHeight());
	}

	private void moveHandle(int top){
		// Keeps the handle between the open and closed tops whatever the finger or animator asks
		// for.
		top=Math.max(openTop(), Math.min(closedTop(), top));
		int d=top-handle.getTop();
		// Both children move by the same delta, so the content stays attached to the handle.
		handle.offsetTopAndBottom(d);
		content.offsetTopAndBottom(d);
		invalidate();
	}

	/** Shows the content under the handle before it moves. */
	private void prepare(){
		if(content.getVisibility()!=VISIBLE){
			content.setVisibility(VISIBLE);
			int top=handle.getBottom();
			// The content is laid out by hand right under the handle, because the layout pass its
			// visibility change asks for is skipped while tracking or sliding.
			content.layout(0, top, content.getMeasuredWidth(), top+content.getMeasuredHeight());
		}
		if(scrollListener!=null)
			scrollListener.onScrollStarted();
	}

	public void animateOpen(){
		prepare();
		slideTo(true);
	}

	public void animateClose(){
		prepare();
		slideTo(false);
	}

	private void slideTo(final boolean open){
		// Cancelling calls the old slide's cancel and end callbacks, which clear anim and skip its
		// done(); that has to happen before the new animator is stored.
		if(anim!=null)
			anim.cancel();
		// With no height, closedTop() has no meaning yet.
		if(getHeight()==0){
			// not laid out yet: the next layout puts it where it belongs
			done(open);
			return;
		}
		// Slides from wherever the handle is now, so a slide after a partial drag covers only the
		// remaining distance.
		anim=ValueAnimator.ofInt(handle.getTop(), open ? openTop() : closedTop());
		anim.setDuration(250);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			public void onAnimationUpdate(ValueAnimator a){
				moveHandle((Integer)a.getAnimatedValue());
			}
		});
		anim.addListener(new AnimatorListenerAdapter(){
			private boolean canceled;
			@Override
			public void onAnimationCancel(Animator a){
				canceled=true;
			}
			@Override
			public void onAnimationEnd(Animator a){
				// anim is cleared before done() so that the layout done() requests is not skipped.
				anim=null;
				if(!canceled)
					done(open);
			}
		});
		anim.start();
	}

	private void done(boolean open){
		// The open and close listeners fire only on a real change of state; onScrollEnded fires
		// after every prepare-and-finish cycle.
		boolean changed=opened!=open;
		opened=open;
		// Hiding the content when closed keeps it from taking touches or drawing beneath the
		// handle.
		if(!open)
			content.setVisibility(GONE);
		requestLayout();
		if(changed && open && openListener!=null)
			openListener.onDrawerOpened();
		if(changed && !open && closeListener!=null)
			closeListener.onDrawerClosed();
		if(scrollListener!=null)
			scrollListener.onScrollEnded();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// After the down, interception continues only while a drag is tracked; no new drag can
		// start during a slide.
		if(ev.getActionMasked()!=MotionEvent.ACTION_DOWN || anim!=null)
			return tracking;
		// Downs outside the handle go to the children.
		if(ev.getY()<handle.getTop() || ev.getY()>=handle.getBottom())
			return false;
		// Taking the down makes the following events come to onTouchEvent.
		tracking=true;
		moved=false;
		downY=ev.getY();
		trackOffset=ev.getY()-handle.getTop();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// Touches not started on the handle are swallowed while open, so they don't reach the
		// views behind the drawer, and pass through while closed.
		if(!tracking)
			return opened;
		switch(ev.getActionMasked()){
			case MotionEvent.ACTION_MOVE:
				if(!moved && Math.abs(ev.getY()-downY)>touchSlop){
					moved=true;
					prepare();
				}
				if(moved)
					moveHandle((int)(ev.getY()-trackOffset));
				break;
			// On release after a drag the drawer goes to the nearer end: with open top 40 and
			// closed top 740 the midpoint is 390, so a handle at 300 opens.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				tracking=false;
				if(!moved){
					// A cancel with no movement changes nothing.
					if(!allowSingleTap || ev.getActionMasked()==MotionEvent.ACTION_CANCEL)
						break;
					prepare();
					if(animateOnClick)
						slideTo(!opened);
					else
						done(!opened);
				}else{
					// it goes the way it is nearer to
					slideTo(handle.getTop()<(openTop()+closedTop())/2);
				}
				break;
		}
		return true;
	}
}
