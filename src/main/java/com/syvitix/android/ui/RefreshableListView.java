/*
 * A ListView that adds pull-to-refresh at either its top or its bottom edge, chosen by fromTop.
 * onTouchEvent turns a drag past the list edge into drawOffset and switches between pull and
 * release states at refreshViewHeight. On release it either starts a refresh, showing the inflated
 * refresh view in a header or footer container and calling OnRefreshListener.onRefresh, or it
 * animates the offset back. dispatchDraw shifts the list by drawOffset and paints the background,
 * rotating arrow and texts into the gap. The caller ends a refresh with refreshDone, and the class
 * stands in as its own scroll and long-click listener, forwarding to those set by the caller.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.Global;
import com.syvitix.android.HLLinearLayout;
import com.syvitix.android.HLRelativeLayout;
import com.syvitix.android.Log;
import com.syvitix.android.MessageView;
import com.syvitix.android.MethodAnimation;
import com.syvitix.android.NewsItemView;
import com.syvitix.android.R;

import java.lang.reflect.Method;

/**
 * The superclass gets this object as its scroll and long-click listener in init; the public
 * setters only store the caller's listeners, which the callbacks below forward to.
 */
public class RefreshableListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener{

	/**
	 * Fixed scrollbar thumb extent returned by computeVerticalScrollExtent whenever the content is
	 * taller than the view; it is also subtracted from the range in computeVerticalScrollOffset.
	 */
	private static final int SCROLLBAR_SIZE=200;
	/**
	 * PULL while the drag is shorter than refreshViewHeight, RELEASE once it is longer, REFRESHING
	 * from a qualifying release or refresh() until refreshDone.
	 */
	private static final int STATE_PULL=1, STATE_RELEASE=2, STATE_REFRESHING=3;
	/**
	 * Pixel translation applied in dispatchDraw: positive for top pulls, negative for bottom
	 * pulls; dispatchDraw resets the wrong sign to 0.
	 */
	private float drawOffset=0;
	private float touchslop;
	/**
	 * draggingTop marks an edge drag in either direction; stoppedDraggingTop makes the next MOVE
	 * clear it instead of restarting a drag; needReturnTop makes MOVEs get consumed once the pull
	 * passes 1.5 touch slops; animatingAfterRefresh blocks new drags while refreshDone's bounce
	 * runs.
	 */
	private boolean draggingTop=false, needReturnTop=false, stoppedDraggingTop=false, animatingAfterRefresh=false;
	private View refreshView;
	private FrameLayout refreshContainer;
	/**
	 * Given in dp and multiplied by density in init, so at density 2 the pull-to-release threshold
	 * is 110 pixels.
	 */
	private float refreshViewHeight=55;
	/**
	 * -9000 marks a drag cut short by refreshDone; it blocks a new drag until ACTION_UP resets
	 * this to 0.
	 */
	private float dragStartY;
	private int state=STATE_PULL;
	private Bitmap arrowBitmap;
	private Paint textPaint, subtextPaint;
	private float density;
	private String text="Pull to refresh", subtext="";
	/**
	 * Degrees from 0 to 180, driven by fwdAnim and bwdAnim and read by dispatchDraw.
	 */
	private float arrowRotation=0;
	private MethodAnimation fwdAnim, bwdAnim;
	private OnRefreshListener listener=null;
	private float animStartOffset;
	/**
	 * Found by reflection in init; stays null if the lookup fails, and enableOverscroll then does
	 * nothing.
	 */
	private Method msetOverScrollMode;
	private int pullBG=0xffeaeaea;

	private OnScrollListener scrollListener;
	private OnItemLongClickListener longClickListener;
	private boolean refreshEnabled=true;

	/**
	 * click stays true from ACTION_DOWN until the finger moves more than touchslop away from
	 * clickStartY.
	 */
	private boolean click=false;
	private boolean draggingEnabled=true;
	private float clickStartY=0;
	private int scrollState=0;
	/**
	 * Snapshot of scrollState at ACTION_DOWN, so a tap that only stops a fling does not highlight
	 * a row.
	 */
	private int prevScrollState=0;
	private boolean highlightAfterClick=true;
	private boolean drawShadow=false;
	private Drawable shadowDrawable;

	/**
	 * Set when ACTION_CANCEL ends a drag; it suppresses the tap highlight and the forwarded long
	 * click for the rest of the gesture and is reset on ACTION_DOWN.
	 */
	private boolean eventCanceled=false;

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefreshableListView(Context context) {
		super(context);
		init();
	}

	/**
	 * fromTop is set before init because init reads it to pick header or footer placement and the
	 * starting text.
	 */
	public RefreshableListView(Context context, boolean fromTop) {
		super(context);
		this.fromTop=fromTop;
		init();
	}

	/**
	 * The refresh view starts hidden in its refreshing look, with progress bar shown and arrow
	 * hidden, because during a drag the arrow and texts are painted by dispatchDraw instead.
	 */
	private void init(){
		touchslop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
		refreshView=inflate(getContext(), R.layout.pull_to_refresh, null);
		refreshContainer=new FrameLayout(getContext());
		refreshContainer.addView(refreshView);


		refreshView.setVisibility(View.GONE);
		refreshView.findViewById(R.id.p2r_progressbar).setVisibility(View.VISIBLE);
		refreshView.findViewById(R.id.p2r_arrow).setVisibility(View.GONE);
		((TextView) refreshView.findViewById(R.id.p2r_text1)).setText(R.string.refreshing);
		((ProgressBar) refreshView.findViewById(R.id.p2r_progressbar)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));

		refreshView.setBackgroundColor(pullBG);
		// Only the footer branch calls setFontOnAll here because the addHeaderView override
		// already does it for headers.
		if(fromTop) addHeaderView(refreshContainer);
		else{
			Global.setFontOnAll(refreshContainer);
			addFooterView(refreshContainer);
		}
		density=getResources().getDisplayMetrics().density;
		refreshViewHeight*=density;
		arrowBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.ic_pull_arrow)).getBitmap();

		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xff666666);
		textPaint.setShadowLayer(0.000001f, 0, 1, 0xffffffff);
		textPaint.setTypeface(Typeface.create(Global.boldFont, Typeface.BOLD));
		textPaint.setTextSize(14*density);

		subtextPaint=new Paint();
		subtextPaint.setAntiAlias(true);
		subtextPaint.setColor(0xff666666);
		subtextPaint.setShadowLayer(0.000001f, 0, 1, 0xffffffff);
		subtextPaint.setTypeface(Global.regFont);
		subtextPaint.setTextSize((int)Math.ceil(13*density));

		if(fromTop) text=getResources().getString(R.string.pull_to_refresh);
		else text=getResources().getString(R.string.pull_to_refresh_bottom);

		bwdAnim=new MethodAnimation(this, "onAnimRotateBackward", null);
		bwdAnim.setDuration(150);
		bwdAnim.setInterpolator(new LinearInterpolator());

		fwdAnim=new MethodAnimation(this, "onAnimRotateForward", null);
		fwdAnim.setDuration(150);
		fwdAnim.setInterpolator(new LinearInterpolator());

		setDrawingCacheEnabled(false);
		setAnimationCacheEnabled(false);
		setScrollingCacheEnabled(false);
		// A transparent selector; row highlighting is done through Global.setViewSel on ACTION_UP
		// instead.
		setSelector(new ColorDrawable(0));

		try{
			msetOverScrollMode=getClass().getMethod("setOverScrollMode", Integer.TYPE);
		}catch(Exception x){}

		shadowDrawable=getResources().getDrawable(R.drawable.list_shadow);

		// super is called directly because this class's own setters only store the caller's
		// listeners.
		super.setOnScrollListener(this);
		super.setOnItemLongClickListener(this);
	}

	private void enableOverscroll(boolean e){
		if(msetOverScrollMode!=null){
			try{
				msetOverScrollMode.invoke(this, e ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
			}catch(Exception x){}
		}
	}

	@Override
	public void addHeaderView(View view){
		Global.setFontOnAll(view);
		super.addHeaderView(view);
	}

	@Override
	public void addHeaderView(View view, Object data, boolean selectable){
		Global.setFontOnAll(view);
		super.addHeaderView(view, data, selectable);
	}

	public boolean isRefreshing(){
		return state==STATE_REFRESHING;
	}

	/**
	 * Returning false here and leaving onOverScrolled empty keeps the platform overscroll from
	 * moving content; the edge pull is shown through drawOffset.
	 */
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
            int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent){
		return false;
	}

	protected void onOverScrolled(int scrollX,
            int scrollY,
            boolean clampedX,
        boolean clampedY){

	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		checkParentView(this);
	}

	/**
	 * Walks up the parents until a ViewPager or null is reached; the cast fails at a parent that
	 * is not a View, which the catch turns into the end of the walk.
	 */
	private void checkParentView(View v){
		if(v==null) return;
		if(v instanceof ViewPager){
			drawShadow=true;
		}else{
			try{
				checkParentView((View)v.getParent());
			}catch(Exception x){}
		}
	}

	/**
	 * Only the flag changes; the container placed in init and the starting text stay as they were.
	 */
	public void setFromTop(boolean top){
		fromTop=top;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){		
		if(!draggingEnabled){
			Log.i("vk", "Super1");
			return super.onTouchEvent(ev);
		}
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			clickStartY=ev.getY();
			click=true;
			prevScrollState=scrollState;
			eventCanceled=false;
		}
		if(ev.getAction()==MotionEvent.ACTION_MOVE){
			if(Math.abs(clickStartY-ev.getY())>touchslop) click=false;
			if(fromTop){
				// A top drag starts on the first MOVE with the list at the top; the overridden
				// computeVerticalScrollOffset maps raw offsets up to 100 to 0, so this also passes
				// slightly below the top.
				if(!draggingTop && computeVerticalScrollOffset()==0 && !stoppedDraggingTop && dragStartY!=-9000 && !animatingAfterRefresh){
					enableOverscroll(false);
					draggingTop=true;
					dragStartY=ev.getY();
					if(listener!=null) subtext=listener.getLastUpdatedTime();
					((TextView) refreshView.findViewById(R.id.p2r_text2)).setText(subtext);					
					((TextView) refreshView.findViewById(R.id.p2r_text2)).setTextScaleX(1f);					
					((TextView) refreshView.findViewById(R.id.p2r_text1)).setTextScaleX(1f);
				}else if(draggingTop){
					// Example with refreshViewHeight 110: a finger 130 px below dragStartY moves
					// PULL to RELEASE and rotates the arrow; returning to 100 px goes back to
					// PULL.
					drawOffset=ev.getY()-dragStartY;
					if(listener!=null) listener.onScrolled(drawOffset);
					if(drawOffset>refreshViewHeight && state==STATE_PULL){
						state=STATE_RELEASE;
						text=getResources().getString(R.string.release_to_refresh);
						animateRotateForward();
					}
					if(drawOffset<refreshViewHeight && state==STATE_RELEASE){
						state=STATE_PULL;
						text=getResources().getString(R.string.pull_to_refresh);
						animateRotateBackward();
					}
					// Pulling back above the start point ends the drag; overscroll comes back only
					// when the content is taller than the view.
					if(drawOffset<0){
						drawOffset=0;
						if(listener!=null) listener.onScrolled(drawOffset);
						draggingTop=false;
						stoppedDraggingTop=true;
						if(super.computeVerticalScrollExtent()<super.computeVerticalScrollRange()) enableOverscroll(true);
					}else{
						invalidate();
						// Once needReturnTop is set, MOVEs are consumed so the list does not
						// scroll under the shifted drawing.
						if(needReturnTop) return true;
					}
					needReturnTop=(drawOffset>touchslop*1.5 || needReturnTop);
				}else if(stoppedDraggingTop) stoppedDraggingTop=false;
			}else{
				// Bottom mode mirrors the top logic: the drag starts only when the raw offset
				// equals range minus extent, and offsets are negative.
				if(!draggingTop && super.computeVerticalScrollOffset()==(super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()) && !stoppedDraggingTop && dragStartY!=-9000 && !animatingAfterRefresh){
					enableOverscroll(false);
					draggingTop=true;
					dragStartY=ev.getY();
					if(listener!=null) subtext=listener.getLastUpdatedTime();
					((TextView) refreshView.findViewById(R.id.p2r_text2)).setText(subtext);					
					((TextView) refreshView.findViewById(R.id.p2r_text2)).setTextScaleX(1f);					
					((TextView) refreshView.findViewById(R.id.p2r_text1)).setTextScaleX(1f);
				}else if(draggingTop){
					drawOffset=ev.getY()-dragStartY;
					if(listener!=null) listener.onScrolled(-drawOffset);
					if(-drawOffset>refreshViewHeight && state==STATE_PULL){
						state=STATE_RELEASE;
						text=getResources().getString(R.string.release_to_refresh);
						animateRotateForward();
					}
					if(-drawOffset<refreshViewHeight && state==STATE_RELEASE){
						state=STATE_PULL;
						text=getResources().getString(R.string.pull_to_refresh_bottom);
						animateRotateBackward();
					}
					if(drawOffset>0){
						drawOffset=0;
						if(listener!=null) listener.onScrolled(drawOffset);
						draggingTop=false;
						stoppedDraggingTop=true;
						if(super.computeVerticalScrollExtent()<super.computeVerticalScrollRange()) enableOverscroll(true);
					}else{
						invalidate();
						if(needReturnTop) return true;
					}
					needReturnTop=(-drawOffset>touchslop*1.5 || needReturnTop);
				}else if(stoppedDraggingTop) stoppedDraggingTop=false;
			}
		}
		
		// A cancelled drag resets the pull, consumes the event and marks eventCanceled; clearing
		// the children's highlight is posted to run after this event.
		if(ev.getAction()==MotionEvent.ACTION_CANCEL && draggingTop){
			drawOffset=0;
			dragStartY=0;
			draggingTop=false;
			state=STATE_PULL;
			invalidate();
			enableOverscroll(true);
			post(new Runnable(){
				public void run(){
					for(int i=0;i<getChildCount();i++){
						View v=getChildAt(i);
						if(v instanceof HLRelativeLayout) ((HLRelativeLayout) v).deselect();
						else if(v instanceof HLLinearLayout) ((HLLinearLayout) v).deselect();
						else if(v instanceof NewsItemView) ((NewsItemView) v).deselect();
						else if(v instanceof MessageView) ((MessageView)v).deselect();
						else if(v instanceof DialogEntryView) ((DialogEntryView)v).deselect();
						else if(v!=null){
							v.setSelected(false);
							v.setPressed(false);
						}
					}
				}
			});
			eventCanceled=true;
			return true;
		}

		// Example with touchslop 16 and height 110: a release at 130 starts a refresh and leaves
		// 20 to bounce away; at 50 it bounces without refreshing; at 10 the offset snaps to 0 and
		// the event falls through to the tap handling below.
		if(ev.getAction()==MotionEvent.ACTION_UP && draggingTop){
			drawOffset=ev.getY()-dragStartY;
			if(fromTop){
				if(listener!=null) listener.onScrolled(drawOffset);
				if(drawOffset>touchslop){
					if(refreshEnabled){
						if(drawOffset>refreshViewHeight && state!=STATE_REFRESHING){
							state=STATE_REFRESHING;
							// The refresh view becomes visible and takes up refreshViewHeight
							// itself, so only the excess stays as translation.
							drawOffset-=refreshViewHeight;
							if(listener!=null) listener.onScrolled(drawOffset);
							refreshView.setVisibility(View.VISIBLE);
							if(listener!=null) listener.onRefresh();
						}
					}
					draggingTop=false;
					animateTopBounce();
					needReturnTop=false;
					return true;
				}else{
					draggingTop=false;
					drawOffset=0;
					if(listener!=null) listener.onScrolled(drawOffset);
					needReturnTop=false;
				}
			}else{
				if(listener!=null) listener.onScrolled(drawOffset);
				if(-drawOffset>touchslop){
					if(refreshEnabled){
						if(-drawOffset>refreshViewHeight && state!=STATE_REFRESHING){
							state=STATE_REFRESHING;
							drawOffset+=refreshViewHeight;
							if(listener!=null) listener.onScrolled(drawOffset);
							refreshView.setVisibility(View.VISIBLE);
							// When every item fits on screen, the footer container gets top
							// padding equal to the gap below the last child so it sits at the
							// bottom edge; refreshDone removes this padding.
							if(getFirstVisiblePosition()==0 && getLastVisiblePosition()==getCount()-1){
								try{
									int p=getHeight()-getChildAt(getChildCount()-1).getBottom();
									refreshContainer.setPadding(0, p, 0, 0);
								}catch(Exception x){}
							}
							if(listener!=null) listener.onRefresh();
						}
					}
					// Jumps to the last position so the footer with the refresh view is on screen.
					setSelection(getCount()-1);
					draggingTop=false;
					animateTopBounce();
					needReturnTop=false;
					return true;
				}else{
					draggingTop=false;
					drawOffset=0;
					if(listener!=null) listener.onScrolled(drawOffset);
					needReturnTop=false;
				}
			}
			// Reached only by a release within touchslop, since the other release paths return
			// early.
			enableOverscroll(true);
		}

		if(ev.getAction()==MotionEvent.ACTION_UP){
			dragStartY=0;
			if(highlightAfterClick){
				// A tap highlights its row only if the finger stayed within slop, the list was
				// idle at ACTION_DOWN and the gesture was not cancelled; skipNextHighlight, set by
				// a long click, uses up one highlight.
				if(click && prevScrollState==SCROLL_STATE_IDLE && !eventCanceled){
					int spos=pointToPosition((int)ev.getX(), (int)ev.getY());
					if(spos!=-1){
						try{
							if(spos>=getFirstVisiblePosition() && spos<=getLastVisiblePosition() && getAdapter().isEnabled(spos)){
								View v=null;
								try{
									v=getChildAt(spos-getFirstVisiblePosition());
								}catch(Exception x){}
								if(skipNextHighlight){
									skipNextHighlight=false;
								}else if(v!=null)
									Global.setViewSel(v);
							}
						}catch(Exception x){}
					}
				}
			}
		}

		// Exceptions from the superclass are swallowed, and the event then counts as handled.
		boolean result=true;
		try{
			result=super.onTouchEvent(ev);
		}catch(Exception x){}
		
		return result;
	}

	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		longClickListener=l;
	}

	public void refreshDone(){
		refreshDone(true);
	}

	/**
	 * Does nothing unless REFRESHING. When the edge is visible and animate is true, drawOffset is
	 * set to the refresh view's height so hiding it does not make content jump, then it animates
	 * back to 0; new drags stay blocked for 400 ms, otherwise the block is lifted at once.
	 */
	public void refreshDone(boolean animate){
		if(state==STATE_REFRESHING){
			state=STATE_PULL;
			if(fromTop) text=getResources().getString(R.string.pull_to_refresh);
			else text=getResources().getString(R.string.pull_to_refresh_bottom);
			arrowRotation=0;
			refreshView.setVisibility(View.GONE);
			animatingAfterRefresh=true;
			if(draggingTop){
				dragStartY=-9000;
				draggingTop=false;
			}
			if(fromTop){
				if(getFirstVisiblePosition()==0 && animate){
					drawOffset=refreshView.getHeight();
					if(listener!=null) listener.onScrolled(drawOffset);
					animateTopBounce();
					postDelayed(new Runnable(){
						public void run(){
							animatingAfterRefresh=false;
							enableOverscroll(true);
						}
					}, 400);
				}else animatingAfterRefresh=false;
			}else{
				refreshContainer.setPadding(0,0,0,0);
				if(getLastVisiblePosition()==getCount()-1 && animate){
					drawOffset=-refreshView.getHeight();
					if(listener!=null) listener.onScrolled(drawOffset);
					animateTopBounce();
					postDelayed(new Runnable(){
						public void run(){
							animatingAfterRefresh=false;
							enableOverscroll(true);
						}
					}, 400);
				}else animatingAfterRefresh=false;
			}
		}
	}

	/**
	 * The duration in ms equals drawOffset in pixels with a 350 floor: a 600 px pull bounces for
	 * 600 ms, while negative bottom offsets always get 350.
	 */
	public void animateTopBounce(){
		clearAnimation();
		animStartOffset=drawOffset;
		MethodAnimation ma=new MethodAnimation(this, "onAnim", null);
		ma.setDuration(Math.max(350, (int)drawOffset));
		ma.setInterpolator(new DecelerateInterpolator(2));
		startAnimation(ma);
	}

	/**
	 * offset is used only by dispatchDraw's bottom branch, which shifts the painted pull area up
	 * by it and back.
	 */
	public void setOffset(float offset){
		this.offset=offset;
	}
	private boolean fromTop=true;
	private float offset=0;

	private void animateRotateForward(){
		startAnimation(fwdAnim);
	}

	private void animateRotateBackward(){
		startAnimation(bwdAnim);
	}

	/**
	 * Moves drawOffset linearly from animStartOffset toward 0 as time goes from 0 to 1; from 20,
	 * time 0.5 gives 10. The name is passed as a string in animateTopBounce, so the two must stay
	 * in step.
	 */
	public void onAnim(float time){
		drawOffset=animStartOffset*(1-time);
		if(listener!=null) listener.onScrolled(drawOffset);
		invalidate();

	}

	/**
	 * Named as a string in init for fwdAnim; it turns the arrow from 0 to 180 degrees.
	 */
	public void onAnimRotateForward(float time){
		arrowRotation=180*time;
		invalidate();
	}

	public void onAnimRotateBackward(float time){
		arrowRotation=180*(1-time);
		invalidate();
	}

	public void setTopColor(int c){
		pullBG=c;
		refreshView.setBackgroundColor(c);
	}

	/**
	 * After the translation, negative y lies in the gap above the first row, which is where the
	 * top pull area is painted.
	 */
	@Override
	public void dispatchDraw(Canvas canvas){
		if(drawOffset<0 && fromTop) drawOffset=0;
		if(drawOffset>0 && !fromTop) drawOffset=0;
		canvas.save();
		canvas.translate(0, Math.round(drawOffset));
		if(drawOffset!=0 && state!=STATE_REFRESHING && !animatingAfterRefresh){
			super.dispatchDraw(canvas);
		}else super.dispatchDraw(canvas);

		if(drawOffset>0){
			Paint bgPaint=new Paint();
			bgPaint.setColor(pullBG);
			canvas.drawRect(0, -drawOffset, canvas.getWidth(), 0, bgPaint);
			if(refreshEnabled && state!=STATE_REFRESHING){
				Matrix m=new Matrix();
				m.postRotate(-arrowRotation, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
				// Places the arrow with its centre 28 dp from the left and its top 49 dp above the
				// list; the text baselines are at 56 dp from the left, 32 dp and 14 dp above.
				m.postTranslate((int)Math.floor(7*density+21*density-arrowBitmap.getWidth()/2), (int)Math.floor(-49*density));
				canvas.drawBitmap(arrowBitmap, m, null);
				canvas.drawText(text, 56*density, (int)Math.floor(-32*density), textPaint);
				canvas.drawText(subtext, 56*density, (int)Math.floor(-14*density), subtextPaint);
			}
		}
		if(!fromTop && drawOffset<0){
			canvas.translate(0, -offset);
			Paint bgPaint=new Paint();
			bgPaint.setColor(pullBG);
			// drawOffset is negative here, so the rectangle reaches below getHeight() and the
			// translation brings it into the gap at the bottom; the extra 180-degree turn makes
			// the arrow point the other way.
			canvas.drawRect(0, getHeight(), getWidth(), getHeight()-drawOffset, bgPaint);
			if(refreshEnabled && state!=STATE_REFRESHING){
				Matrix m=new Matrix();
				m.postRotate(-arrowRotation, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
				m.postRotate(180, arrowBitmap.getWidth()/2, arrowBitmap.getHeight()/2);
				m.postTranslate((int)Math.floor(7*density+21*density-arrowBitmap.getWidth()/2), (int)Math.floor(getHeight()+refreshViewHeight-49*density));
				canvas.drawBitmap(arrowBitmap, m, null);
				canvas.drawText(text, 56*density, (int)Math.floor(getHeight()+refreshViewHeight-32*density), textPaint);
				canvas.drawText(subtext, 56*density, (int)Math.floor(getHeight()+refreshViewHeight-14*density), subtextPaint);
			}
			canvas.translate(0, offset);
		}
		canvas.restore();
		// Drawn after restore, so the shadow stays at the top edge unshifted. Its alpha follows
		// the pull: 55 of 110 pixels gives 127; while refreshing it is opaque only at the top.
		if(drawShadow && (drawOffset>0 || state==STATE_REFRESHING)){
			int sh=Global.scale(6);
			shadowDrawable.setBounds(0, 0, getWidth(), sh);
			float alpha=Math.min(drawOffset/refreshViewHeight, 1f)*255f;
			if(state==STATE_REFRESHING)
				alpha=computeVerticalScrollOffset()==0 ? 255 : 0;
			shadowDrawable.setAlpha((int)alpha);
			shadowDrawable.draw(canvas);
		}
	}

	public void setOnRefreshListener(OnRefreshListener l){
		this.listener=l;
	}

	public static interface OnRefreshListener{
		public void onRefresh();
		public void onScrolled(float offset);
		public String getLastUpdatedTime();
	}

	public float getRefreshOffset(){
		return drawOffset;
	}

	/**
	 * A fixed thumb size whenever the list can scroll.
	 */
	public int computeVerticalScrollExtent(){
		return super.computeVerticalScrollExtent()<super.computeVerticalScrollRange() ? SCROLLBAR_SIZE : super.computeVerticalScrollExtent();
	}

	/**
	 * Top mode drops the first 100 raw units and scales the rest: range 1000 and extent 400 give
	 * maxscroll 500, so raw offset 350 becomes 250, scp 0.5, result (1000-200+100)*0.5 = 450.
	 */
	public int computeVerticalScrollOffset(){
		int maxscroll, offset;
		float scp;
		int res;
		if(fromTop){
			maxscroll=super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()-100;
			offset=Math.max(super.computeVerticalScrollOffset()-100, 0);
			scp=(float)offset/(float)maxscroll;
			res=(int)((super.computeVerticalScrollRange()-SCROLLBAR_SIZE+100)*scp);
		}else{
			maxscroll=super.computeVerticalScrollRange()-super.computeVerticalScrollExtent()-100;
			offset=Math.max(super.computeVerticalScrollOffset(), 0);
			scp=(float)offset/(float)maxscroll;
			if(scp<-1) scp=1;
			res=(int)((super.computeVerticalScrollRange()-SCROLLBAR_SIZE)*scp);
		}
		return res;
	}

	/**
	 * Feeds a synthetic gesture straight to the superclass, bypassing the pull logic: ACTION_DOWN
	 * at the bottom, ten MOVEs 50 px apart and ACTION_UP 550 px above the bottom. Steps are d =
	 * (int)(10/getCount()) ms apart, so with 5 items d is 2 and with more than 10 items every step
	 * is posted with no delay.
	 */
	public void scrollDown(){
		final int step=50;
		final int d=(int)(1.0f/getCount()*10.0f);
		MotionEvent e=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, getHeight(), 0);
		super.onTouchEvent(e);
		for(int i=0;i<10;i++){
			final int index=i;
			postDelayed(new Runnable(){
				public void run(){

					MotionEvent e=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, getHeight()-index*step, 0);
					RefreshableListView.super.onTouchEvent(e);
				}
			}, d*i);
		}
		postDelayed(new Runnable(){
			public void run(){
				MotionEvent e=MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, getHeight()-step*11, 0);
				RefreshableListView.super.onTouchEvent(e);
			}
		}, d*11);
	}

	public void setRefreshEnabled(boolean enabled){
		refreshEnabled=enabled;
	}

	public boolean isRefreshEnabled(){
		return refreshEnabled;
	}


	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener=listener;
	}

	@Override
	public void onScroll(AbsListView v, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(scrollListener!=null) scrollListener.onScroll(v, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView v, int scrollState) {
		this.scrollState=scrollState;
		if(scrollListener!=null) scrollListener.onScrollStateChanged(v, scrollState);
	}

	public boolean isHighlightAfterClick() {
		return highlightAfterClick;
	}

	public void setHighlightAfterClick(boolean highlightAfterClick) {
		this.highlightAfterClick = highlightAfterClick;
	}

	public boolean isDraggingEnabled() {
		return draggingEnabled;
	}

	public void setDraggingEnabled(boolean draggingEnabled) {
		this.draggingEnabled = draggingEnabled;
	}

	/**
	 * Posted to run later; it enters REFRESHING without a drag, shows the refresh view, calls
	 * onRefresh and jumps to position 0 in either mode, and refreshDone is still needed to end it.
	 */
	public void refresh(){
		post(new Runnable(){
			public void run(){
				if(listener!=null) subtext=listener.getLastUpdatedTime();
				((TextView) refreshView.findViewById(R.id.p2r_text2)).setText(subtext);
				((TextView) refreshView.findViewById(R.id.p2r_text2)).setTextScaleX(1f);
				((TextView) refreshView.findViewById(R.id.p2r_text1)).setTextScaleX(1f);
				state=STATE_REFRESHING;
				refreshView.setVisibility(View.VISIBLE);
				if(listener!=null) listener.onRefresh();
				drawOffset=0;
				setSelection(0);
			}
		});
	}

	/**
	 * Set by a long click so that lifting the finger afterwards does not also highlight the row.
	 */
	private boolean skipNextHighlight;

	@Override
	public boolean onItemLongClick(AdapterView<?> p,
			View v, int pos, long id) {
		if(longClickListener!=null){
			skipNextHighlight=true;
			// Gives false without calling the caller's listener when the gesture was cancelled by
			// the drag logic.
			return eventCanceled ? false : longClickListener.onItemLongClick(p, v, pos, id);
		}
		return false;
	}
}
