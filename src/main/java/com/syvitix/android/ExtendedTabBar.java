/*
 * A bottom tab bar for an ActivityGroup: each tab starts an activity through the group's
 * LocalActivityManager and shows its decor view above the bar, one at a time. The inner TabsView
 * draws the bar, icons, badges and a sliding highlight, and turns touches into tab changes,
 * including dragging the highlight with a tooltip. updateHighlightOffset turns a fractional tab
 * index into the scroll offset tabsOffset and the highlight x position, which onDraw reads.
 * switchTab animates that index through TabSwitchAnimation and commits currentTab after
 * ANIM_DURATION.
 */
package com.syvitix.android;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ExtendedTabBar extends FrameLayout{

	/**
	 * These sizes are in dp and are multiplied by density wherever pixels are needed; one tab slot
	 * is TAB_WIDTH+TAB_SPACING wide.
	 */
	private static final float BAR_HEIGHT=48;
	private static final float TAB_WIDTH=60;
	private static final float TAB_SPACING=1.5f;
	private static final int ANIM_DURATION=200;
	
	private TabsView tabsView;
	private Vector<Tab> tabs=new Vector<Tab>();
	private Drawable barBG;
	private Drawable badgeBG;
	private Paint badgePaint;
	private Bitmap highlight;
	private ActivityGroup actGroup;
	private int currentTab=0;
	/**
	 * Horizontal scroll of the tab strip in pixels; negative values shift the icons right, which
	 * centers a strip narrower than the view.
	 */
	private float tabsOffset=0;
	/**
	 * Left edge of the highlight bitmap in view pixels, already corrected by tabsOffset.
	 */
	private float highlightOffset;
	private float density;
	private Drawable tooltipLeft, tooltipRight;
	private Bitmap tooltipMiddle;
	private Paint textPaint;
	private boolean animating=false, dragging=false;
	private float dragOffset;
	private int dragCurrentTab=0;
	private boolean draggingEnabled=true, isNoneSelected=false;
	/**
	 * Non-null only between a tap on another tab and the moment the delayed drag start fires or
	 * ACTION_UP cancels it.
	 */
	private Timer setDragTimer;
	private View customActView;
	private boolean showTitleOverlay=false;
	private Paint fgPaint;
	
	public ExtendedTabBar(Context context) {
		super(context);
		init();
	}

	public ExtendedTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExtendedTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		// Tab content runs as child activities of the group's LocalActivityManager, so any other
		// context is rejected here.
		if(!(getContext() instanceof ActivityGroup))
			throw new IllegalArgumentException("Can only be used in ActivityGroup");
		actGroup=(ActivityGroup)getContext();
		setWillNotDraw(false);
		DisplayMetrics metrics=new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		density=metrics.density;
		barBG=getResources().getDrawable(R.drawable.bg_tabbar);
		badgeBG=getResources().getDrawable(R.drawable.badge);
		highlight=((BitmapDrawable)getResources().getDrawable(R.drawable.bg_tab_highlight)).getBitmap();
		tooltipLeft=getResources().getDrawable(R.drawable.tooltip_left);
		tooltipRight=getResources().getDrawable(R.drawable.tooltip_left);
		tooltipMiddle=((BitmapDrawable)tooltipLeft).getBitmap();
		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(21f*density);
		// A radius of 0 would remove the shadow layer, so low-density screens get a tiny nonzero
		// radius that still draws the shadow.
		textPaint.setShadowLayer(density>1 ? 1 : 0.000001f, 0f, 1f, 0xff000000);
		badgePaint=new Paint();
		badgePaint.setAntiAlias(true);
		badgePaint.setColor(0xffffffff);
		badgePaint.setTextSize(12f*density);
		badgePaint.setTypeface(Typeface.create(Global.boldFont, Typeface.BOLD));
		
		// Added first, so content views inserted at index 0 later always sit beneath the bar.
		tabsView=new TabsView(getContext());
		addView(tabsView);
		
		setAnimationCacheEnabled(false);
			
		fgPaint=new Paint();
		fgPaint.setColor(0x18ffffff);
	}
	
	public void setShowTitleOverlay(boolean tOver){
		showTitleOverlay=tOver;
		tabsView.invalidate();
	}
	
	/**
	 * When the size changes, the bar bounds and highlight position are recomputed for the new
	 * width.
	 */
	@Override
	protected void onLayout(boolean c, int l, int t, int r, int b) {
		super.onLayout(c, l, t, r, b);
		if(c){
			barBG.setBounds(new Rect(l, (int)(b-(BAR_HEIGHT*density)), r, b));
			updateHighlightOffset(currentTab, r-l);
		}
	}

	private class TabsView extends View{

		/**
		 * Last touch x, kept up to date by ACTION_MOVE so the delayed drag start uses where the
		 * finger is now.
		 */
		float _x=0;
		
		public TabsView(Context context) {
			super(context);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Only a press inside the bottom BAR_HEIGHT strip selects or grabs a tab; other events
			// fall through to drag handling.
			if(ev.getAction()==MotionEvent.ACTION_DOWN && ev.getY()>getHeight()-(BAR_HEIGHT*density)){
				float x=ev.getX()+tabsOffset;
				// Maps x to a slot; with density 2 a slot is 123 px, so x=250 with tabsOffset 0
				// gives floor(2.03)=tab 2.
				int st=(int)Math.floor(x/((TAB_WIDTH+TAB_SPACING)*density));
				// Pressing the current tab starts a drag at once, keeping the finger's distance
				// from the highlight's left edge.
				if(st==currentTab){
					if(draggingEnabled){
						dragging=true;
						dragOffset=ev.getX()-highlightOffset;
					}
				}else{
					setCurrentTab(st, false);
					Global.logStats("tabbar_"+st);
					if(draggingEnabled){
						_x=ev.getX();
						// The task runs on the Timer's own thread 200 ms later; if the finger is
						// outside the new highlight, the grab point falls back to its center.
						TimerTask task=new TimerTask(){
							public void run(){
								setDragTimer=null;
								dragging=true;
								dragOffset=_x-highlightOffset;
								if(dragOffset<0 || dragOffset>highlight.getWidth())
									dragOffset=highlight.getWidth()/2;
							}
						};
						setDragTimer=new Timer();
						setDragTimer.schedule(task, 200);
					}
					playSoundEffect(SoundEffectConstants.CLICK);
				}
			}else{
				if(ev.getAction()==MotionEvent.ACTION_UP && setDragTimer!=null){
					setDragTimer.cancel();
					setDragTimer=null;
				}
				if(ev.getAction()==MotionEvent.ACTION_MOVE && setDragTimer!=null){
					_x=ev.getX();
				}
				if(dragging){
					if(ev.getAction()==MotionEvent.ACTION_MOVE){
						float x=ev.getX()+tabsOffset-dragOffset;
						float st=x/((TAB_WIDTH+TAB_SPACING)*density);
						// Rounds to the nearest tab and clamps to valid indexes: st=7.6 with 5
						// tabs gives round 8, then min 4; st=-0.4 gives 0.
						dragCurrentTab=(int)Math.max(Math.min(Math.round(st), tabs.size()-1), 0);
						updateHighlightOffset(st, getWidth());
						tabsView.invalidate();
					}
					if(ev.getAction()==MotionEvent.ACTION_UP){
						float x=ev.getX()+tabsOffset-dragOffset;
						float st=x/((TAB_WIDTH+TAB_SPACING)*density);
						// Passing the fractional st as the start lets the highlight animate from
						// where it was released to the nearest tab.
						ExtendedTabBar.this.switchTab(st, Math.max(Math.min(Math.round(st), tabs.size()-1), 0));
						dragging=false;
					}
				}else{
					return super.onTouchEvent(ev);
				}
			}
			return true;
		}
		
		// Ignores the request and logs where it came from
		@Override
		public void setDrawingCacheEnabled(boolean cacheEnabled) {
			// The caught exception only supplies a stack trace for the log; the superclass method
			// is not called, so the cache setting is left unchanged.
			try{
				throw new Exception();
			}catch(Exception x){
				Log.w("vk", "drawing cache call ignored!", x);
			}
		}
		
		public void onDraw(Canvas c){
			super.onDraw(c);
			// The offset is recomputed on every frame while it is still 0, covering draws that
			// happen before any layout or switch has set it.
			if(tabsOffset==0)
				updateHighlightOffset(currentTab, getWidth());
			barBG.setBounds(new Rect(0, getHeight()-Global.scale(48), getWidth(), getHeight()));
			barBG.draw(c);
			if(!isNoneSelected)
				c.drawBitmap(highlight, Math.round(highlightOffset), getHeight()-highlight.getHeight(), null);

			for(int i=0;i<tabs.size();i++){
				int dw=tabs.elementAt(i).icon.getIntrinsicWidth();
				int dh=tabs.elementAt(i).icon.getIntrinsicHeight();
				int tw=(int)(TAB_WIDTH*density);
				int ts=(int)(3*density);
				int th=(int)(BAR_HEIGHT*density);
				int to=Math.round(-tabsOffset+(TAB_WIDTH+TAB_SPACING)*density*i+TAB_SPACING*density);
				Rect r=new Rect((tw/2+to)-dw/2, getHeight()-th+(th/2)-dh/2, (tw/2+to)-dw/2+dw, getHeight()-th+(th/2)-dh/2+dh);
				tabs.elementAt(i).icon.setBounds(r);
		
				// While the highlight sits on or moves across an icon, the plain icon is clipped
				// to the areas left and right of the highlight.
				if(currentTab==i || animating || dragging){
					c.save();
					c.clipRect(new RectF(0, getHeight()-highlight.getHeight(), highlightOffset, getHeight()-highlight.getHeight()+highlight.getHeight()));
					c.clipRect(new RectF(highlightOffset+highlight.getWidth(), getHeight()-highlight.getHeight(), c.getWidth(), getHeight()-highlight.getHeight()+highlight.getHeight()), Region.Op.UNION);
				}
				// The current tab gets no plain draw, so outside animation or drag its icon
				// appears only inside the highlight.
				if(currentTab!=i){
					tabs.elementAt(i).icon.draw(c);
				}
		
				// The part of the icon under the highlight is drawn in the selected state, then
				// the state is reset so later draws use the normal look.
				if(currentTab==i || animating || dragging){
					c.restore();
					c.save();
					c.clipRect(new RectF(highlightOffset, getHeight()-highlight.getHeight(), highlightOffset+highlight.getWidth(), getHeight()-highlight.getHeight()+highlight.getHeight()));
					tabs.elementAt(i).icon.setState(new int[]{android.R.attr.state_selected});
					tabs.elementAt(i).icon.draw(c);
					tabs.elementAt(i).icon.setState(new int[]{});
					c.restore();
				}
				if(tabs.elementAt(i).badge!=null){
					String b=tabs.elementAt(i).badge;
					float bw=badgePaint.measureText(b);
					Rect dp=new Rect();
					badgeBG.getPadding(dp);
					float bbw=dp.left+bw+dp.right;
					float tdx=0;
					// A short badge is widened to the drawable's intrinsic width and its text is
					// centered by half the leftover space.
					if(bbw<badgeBG.getIntrinsicWidth()){
						tdx=(badgeBG.getIntrinsicWidth()-bbw)/2;
						bbw=badgeBG.getIntrinsicWidth();
					}
					badgeBG.setBounds(new Rect((int)(to+tw-bbw), getHeight()-th+ts, to+tw, getHeight()-th+badgeBG.getIntrinsicHeight()+ts));
					badgeBG.draw(c);
					c.drawText(b, to+tw-bbw+dp.left+tdx, getHeight()-th-badgePaint.ascent()+badgePaint.descent()+ts, badgePaint);
				}
			}
			
			if(showTitleOverlay){
				View tb=ExtendedTabBar.this.findViewById(R.id.titlebar);
				// Without a titlebar view the height falls back to a landscape or portrait value
				// chosen by comparing width and height.
				c.drawLine(0, 0, 0, tb!=null ? tb.getHeight() : (getWidth()>getHeight() ? Global.scale(32) : Global.scale(48)), fgPaint);
				c.drawLine(0, getHeight()-Global.scale(48), 0, getHeight(), fgPaint);
			}
			
			// While dragging, a 210 dp tooltip above the bar shows the icon and title of the tab
			// the highlight is nearest to.
			if(dragging){
				int tth=tooltipMiddle.getHeight();
				int ttw=(int)(210*density);
				// Centered on the highlight, then clamped so the tooltip stays inside the canvas.
				int left=(int)(highlightOffset+highlight.getWidth()/2-ttw/2);
				int ttm=(int)(highlightOffset+highlight.getWidth()/2);
				if(left<0)
					left=0;
				if(left+ttw>c.getWidth())
					left=getWidth()-ttw;
				// The pointer piece is kept a margin away from each edge so it stays under the
				// tooltip's body.
				if(ttm/density-tooltipMiddle.getWidth()/2<18){
					ttm=(int)(18*density+(tooltipMiddle.getWidth()/2)*density);
				}
				if(ttm/density+18+tooltipMiddle.getWidth()/2f>c.getWidth()/density){
					ttm=(int)(c.getWidth()-18*density-(tooltipMiddle.getWidth()/2)*density);
				}
				tooltipLeft.setBounds(new Rect(left, (int)(getHeight()-(BAR_HEIGHT*density)-tth), ttm-tooltipMiddle.getWidth()/2, (int)(getHeight()-(BAR_HEIGHT*density))));
				tooltipLeft.draw(c);
				c.drawBitmap(tooltipMiddle, ttm-(tooltipMiddle.getWidth()/2), getHeight()-(BAR_HEIGHT*density)-tth, null);
				tooltipRight.setBounds(new Rect(Math.round(ttm+(tooltipMiddle.getWidth()/2)+0.4f*density), (int)(getHeight()-(BAR_HEIGHT*density)-tth), left+ttw, (int)(getHeight()-(BAR_HEIGHT*density))));
				tooltipRight.draw(c);
				int dw=tabs.elementAt(dragCurrentTab).icon.getIntrinsicWidth();
				int dh=tabs.elementAt(dragCurrentTab).icon.getIntrinsicHeight();
				String txt=tabs.elementAt(dragCurrentTab).title;
				float textW=textPaint.measureText(txt);
				float textX=ttw/2+left-textW/2+dw/2+3*density;
				float textY=getHeight()-BAR_HEIGHT*density-tth+33*density+12*density;
				c.drawText(txt, textX, textY, textPaint);
				Rect r=new Rect((int)(textX-dw-6*density), (int)(getHeight()-BAR_HEIGHT*density-tth+39*density-dh/2), (int)(textX-dw-6*density)+dw, (int)(getHeight()-BAR_HEIGHT*density-tth+39*density-dh/2)+dh);
				tabs.elementAt(dragCurrentTab).icon.setBounds(r);
				tabs.elementAt(dragCurrentTab).icon.setState(new int[]{android.R.attr.state_pressed});
				tabs.elementAt(dragCurrentTab).icon.draw(c);
				tabs.elementAt(dragCurrentTab).icon.setState(new int[]{});
			}
		}
	
	}
	
	private void switchTab(int to){
		switchTab(currentTab, to);
	}
	
	/**
	 * from may be fractional (a drag release point); to must be a valid index or the call does
	 * nothing.
	 */
	private void switchTab(float from, final int to){
		if(to>=tabs.size() || to<0)
			return;
		// For a move of under one slot the content switches at once; longer moves switch content
		// only after the animation finishes.
		if(Math.abs(from-to)<1){
			doSwitchTab(to);
		}
		TabSwitchAnimation anim=new TabSwitchAnimation(from, to);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(ANIM_DURATION);
		startAnimation(anim);
		final float f=from;
		animating=true;
		// Runs when the animation ends; currentTab changes only here, so until then taps are still
		// measured against the old tab.
		postDelayed(new Runnable(){
			public void run(){
				if(Math.abs(f-to)>=1)
					doSwitchTab(to);
				currentTab=to;
				animating=false;
			}
		}, ANIM_DURATION);
	}
	
	/**
	 * Shows tab to's content, creating it on first use and hiding every other tab's view.
	 */
	private void doSwitchTab(int to){
		removeCustomActivity();
		isNoneSelected=false;
		Tab tab=tabs.elementAt(to);
		if(tab.contentView==null){
			// Each tab's activity id is "a" plus its index; the decor view goes in at index 0 with
			// a bottom margin that leaves the bar uncovered.
			Window win=actGroup.getLocalActivityManager().startActivity("a"+to, new Intent(actGroup, tab.contentActivity));
			tab.contentView=win.getDecorView();
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			params.bottomMargin=(int)(BAR_HEIGHT*density);
			tab.contentView.setLayoutParams(params);
			addView(tab.contentView, 0);
		}else{
			actGroup.getLocalActivityManager().startActivity("a"+to, new Intent(actGroup, tab.contentActivity));
		}
		// Tabs never opened have no view yet and are skipped.
		for(int i=0;i<tabs.size();i++){
			if(tabs.elementAt(i).contentView!=null)
				tabs.elementAt(i).contentView.setVisibility(i==to ? VISIBLE : GONE);
		}
	}
	
	/**
	 * Does something only while a custom intent is shown; its view is removed and its activity
	 * destroyed.
	 */
	private void removeCustomActivity(){
		if(isNoneSelected){
			removeView(customActView);
			actGroup.getLocalActivityManager().destroyActivity("custom_intent", true);
		}
	}
	
	/**
	 * Replaces the tab content with an activity for any intent; no tab is highlighted until a tab
	 * is selected again.
	 */
	public void startCustomIntent(Intent intent){
		removeCustomActivity();
		isNoneSelected=true;
		// -1 matches no tab, so onDraw draws every icon in its plain state.
		currentTab=-1;
		Window win=actGroup.getLocalActivityManager().startActivity("custom_intent", intent);
		if(win!=null){
			View actView=win.getDecorView();
			customActView=actView;
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			params.bottomMargin=(int)(BAR_HEIGHT*density);
			actView.setLayoutParams(params);
			addView(actView, 0);
			for(int i=0;i<tabs.size();i++){
				if(tabs.elementAt(i).contentView!=null)
					tabs.elementAt(i).contentView.setVisibility(GONE);
			}
			tabsView.postInvalidate();
		}
	}
	
	public View getTabsView(){
		return tabsView;
	}
	
	public int getCurrentTab(){
		return currentTab;
	}
	
	/**
	 * Out-of-range indexes are ignored; the unanimated path updates currentTab and the highlight
	 * at once.
	 */
	public void setCurrentTab(int tab, boolean animated){
		if(tab>=0 && tab<tabs.size()){
			if(animated){
				switchTab(tab);
			}else{
				doSwitchTab(tab);
				currentTab=tab;
				updateHighlightOffset(currentTab, getWidth());
			}
		}
	}
	
	public void addTab(int title, int icon, Class<?> activityClass){
		Tab t=new Tab();
		t.title=getResources().getString(title);
		t.icon=getResources().getDrawable(icon);
		t.contentActivity=activityClass;
		tabs.add(t);
		// The first tab added is shown immediately; currentTab is already 0.
		if(tabs.size()==1){
			doSwitchTab(0);
		}
	}
	
	public void setTabBadge(final int tab, final String badge){
		if(tab<0) return;
		// A badge for a tab not yet added is retried every second until that tab exists.
		if(tab>=tabs.size()){
			postDelayed(new Runnable(){
				public void run(){
					setTabBadge(tab, badge);
				}
			}, 1000);
			return;
		}
		tabs.elementAt(tab).badge=badge;
		tabsView.postInvalidate();
		
	}
	
	/**
	 * cur is a possibly fractional tab index and w the view width in pixels. E.g. w=480, 5 tabs,
	 * density 1.5: strip width 5*92.25+2.25=463.5 fits, so tabsOffset=-(240-231.75)=-8.25 and
	 * cur=2 gives highlightOffset 184.5+2.25+8.25=195.
	 */
	private void updateHighlightOffset(float cur, float w){
		float maxTabsOffset=w-(((float)tabs.size()*(TAB_WIDTH+TAB_SPACING)*density)+TAB_SPACING*density);
		// When the strip is wider than the view it scrolls in proportion to cur: w=320, 6 tabs,
		// density 1 gives -50.5, and cur=3 gives tabsOffset 25.25, highlight 160.75.
		if(maxTabsOffset<0){
			tabsOffset=-maxTabsOffset*(cur/(float)tabs.size());
		}else{
			tabsOffset=-(w/2-((float)tabs.size()*(TAB_WIDTH+TAB_SPACING)*density+TAB_SPACING*density)/2);
		}
		highlightOffset=(cur*(TAB_WIDTH+TAB_SPACING)*density+TAB_SPACING*density-tabsOffset);
		tabsView.invalidate();
	}
	
	public boolean isDraggingEnabled(){
		return draggingEnabled;
	}
	
	public void setDraggingEnabled(boolean draggingEnabled){
		this.draggingEnabled=draggingEnabled;
	}

	private class Tab{
		public String title, badge;
		public Drawable icon;
		public Class<?> contentActivity;
		public View contentView;
	}
	
	/**
	 * Animates the highlight from one index to another; the transformation itself is cleared, so
	 * only the offsets change.
	 */
	private class TabSwitchAnimation extends Animation{
		float from, d, to;
		
		public TabSwitchAnimation(float from, float to){
			this.from=from;
			this.to=to;
			d=to-from;
		}
	
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			t.clear();
			// Linear in interpolated time between from and to, so updateHighlightOffset gets
			// fractional indexes mid-animation.
			float index=this.from+(d*interpolatedTime);
			updateHighlightOffset(index, getWidth());
		}
	}
}
