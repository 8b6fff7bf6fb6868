/*
 * Hosts a sliding side menu behind a content child, which is shifted right to reveal the menu list
 * and a shadow strip. Horizontal drags reported by the gesture listener add up in padding.
 * updateDragPosition applies that offset through a reflected setTranslationX where available, or
 * through SlideAnimation, which reads padding every frame. On release, onTouchEvent animates the
 * content either fully open to menuWidth or back to closed, and closeMenu resets the state and
 * hides the list after its animation. menuOpen, scrolling, closing, padding and disableScrollNow
 * are shared by touch handling, the listener and the animations, and key events go to
 * MainActivity's current activity unless Back closes the menu.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.syvitix.android.ExtendedTabBar;
import com.syvitix.android.FaveActivity;
import com.syvitix.android.Global;
import com.syvitix.android.GroupsActivity;
import com.syvitix.android.MainActivity;
import com.syvitix.android.MenuListView;
import com.syvitix.android.PhotoAlbumListActivity;
import com.syvitix.android.R;
import com.syvitix.android.VideoListActivity;
import com.syvitix.android.WallActivity;

import java.lang.reflect.Method;

public class MenuOverlayView extends FrameLayout {
	private GestureDetector gestureDetector;
	private float touchSlop;
	/**
	 * scrolling is true while a drag moves the content; disableScrollNow makes onScroll ignore the
	 * rest of a gesture after canScroll refused it or it went past closed, until the next
	 * ACTION_DOWN clears it.
	 */
	private boolean scrolling=false, disableScrollNow=false;
	/**
	 * Horizontal offset in pixels applied to the content while dragging; it is 0 when closed, and
	 * also when open once onLayout holds the open position.
	 */
	private int padding=0;
	private boolean menuOpen=false, dropAllEvents=false;
	private MenuListView menuList;
	private int menuWidth=270;
	/**
	 * X velocity of the latest fling in pixels per second; onScroll resets it to 0, so only a
	 * fling that ends the gesture shapes the release animation.
	 */
	private float lastFlingSpeed=0.0f;
	ListView listView;
	/**
	 * Stays null below Honeycomb or if the lookup fails, and then dragging falls back to
	 * SlideAnimation.
	 */
	private Method setTranslationXMethod;
	private View shadowView;
	
	public MenuOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MenuOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuOverlayView(Context context) {
		super(context);
		init();
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(changed){
			// Example at scale 1: a 400 px wide layout gives min(270, 330)=270, while a 300 px one
			// gives min(270, 230)=230, leaving 70 scaled pixels of content beside the menu.
			menuWidth=Math.min(Global.scale(270), (right-left)-Global.scale(70));
			menuList.setLayoutParams(new LayoutParams(menuWidth, LayoutParams.FILL_PARENT));
			menuList.setLayoutParams(new LayoutParams(menuWidth, LayoutParams.FILL_PARENT));
		}
		super.onLayout(changed, left, top, right, bottom);
		// Once opening finishes, padding is 0 and the held animation is cleared, so the content is
		// laid out shifted by menuWidth to stay open across relayouts.
		if(menuOpen && padding==0){
			getChildAt(CONTENT_VIEW).clearAnimation();
			getChildAt(CONTENT_VIEW).layout(left+menuWidth, 0, right+menuWidth, bottom-top);
		}
	}
	
	private void init(){
		setBackgroundColor(0xff2e2e2e);
		gestureDetector=new GestureDetector(getContext(), gestureListener);
		touchSlop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
		menuList=new MenuListView(getContext());
		menuList.setListener(new MenuListView.Listener() {
			public void onUserSelected(int _id) {
				Intent intent=new Intent(getContext(), WallActivity.class);
				intent.putExtra("wall_id", _id);
				intent.putExtra("force_tabs", 1);
				MainActivity.lastInstance.openActivity(intent);
				Global.logStats("left_friend");
				closeMenu();
			}
			
			public void onMenuItemSelected(int id) {
				if(MainActivity.lastInstance==null)
					return;
				// Negative ids are not logged.
				if(id>=0)
					Global.logStats("left_"+id);
				switch(id){
				case 0:
					MainActivity.lastInstance.setTab(2);
					break;
				case 1:
					MainActivity.lastInstance.setTab(4);
					break;
				// Photos
				case 2:
					Intent intent=new Intent(getContext(), PhotoAlbumListActivity.class);
					intent.putExtra("uid", Global.uid);
					intent.putExtra("title", getResources().getString(R.string.albums));
					MainActivity.lastInstance.openActivity(intent);
					break;
				// Videos
				case 3:
					intent=new Intent(getContext(), VideoListActivity.class);
					intent.putExtra("uid", Global.uid);
					MainActivity.lastInstance.openActivity(intent);
					break;
				case 4:
					MainActivity.lastInstance.setTab(3);
					break;
				case 5:
					MainActivity.lastInstance.setTab(1);
					break;
				// Groups
				case 6:
					intent=new Intent(getContext(), GroupsActivity.class);
					intent.putExtra("uid", Global.uid);
					MainActivity.lastInstance.openActivity(intent);
					break;
				case 7:
					MainActivity.lastInstance.setTab(0);
					break;
				// Settings
				case -3:
					MainActivity.lastInstance.showSettings();
					break;
				// About
				case -2:
					MainActivity.showAbout(getContext());
					break;
				// Exit
				case -1:
					MainActivity.lastInstance.exitApp();
					break;
				// Fave
				case 8:
					intent=new Intent(getContext(), FaveActivity.class);
					MainActivity.lastInstance.openActivity(intent);
					break;
				// Reminder
				case -2000000000:
					if(MenuListView.reminderIntent!=null)
						MainActivity.lastInstance.openActivity(MenuListView.reminderIntent);
				}
				// Exit and About leave the menu as it is; every other id closes it.
				if(id!=-1 && id!=-2)
					closeMenu();
			}

			@Override
			public void onCommunitySelected(int id) {
				Intent intent=new Intent(getContext(), WallActivity.class);
				// Community ids are negated into wall_id, which separates them from user walls
				// opened with positive ids.
				intent.putExtra("wall_id", -id);
				intent.putExtra("force_tabs", 1);
				if(MainActivity.lastInstance!=null)
					MainActivity.lastInstance.openActivity(intent);
				Global.logStats("left_group");
				closeMenu();
			}
		});
		listView=menuList.list;
		// Adding the menu list first and the shadow second puts them at indices 0 and 1, so the
		// content added later is the child at CONTENT_VIEW.
		addView(menuList);
		shadowView=new View(getContext());
		LayoutParams lp=new LayoutParams(Global.scale(16), LayoutParams.FILL_PARENT);
		shadowView.setLayoutParams(lp);
		shadowView.setBackgroundResource(R.drawable.left_shadow);
		addView(shadowView);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The list stays hidden until onScroll claims a horizontal drag.
		menuList.setVisibility(View.GONE);
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			try{
				setTranslationXMethod=View.class.getMethod("setTranslationX", float.class);
			}catch(Exception ignore){}
		}
	}
	
	/**
	 * Refuses a drag that starts over a horizontally scrolling child, or over the middle band of a
	 * ViewPager that is not on page 0. Example at scale 1 with height 800: a touch at y=400 on
	 * page 1 is refused, while one at y=30 is allowed.
	 */
	private boolean canScroll(MotionEvent ev){
		if(findHorizontalScrollView(getChildAt(CONTENT_VIEW), (int)ev.getRawX(), (int)ev.getRawY()))
			return false;
		ViewPager vp=findViewPager(getChildAt(CONTENT_VIEW));
		if(vp==null)
			return true;
		if(ev.getY() >= Global.scale(48) && ev.getY() <= getHeight()-Global.scale(48) && vp.getCurrentPage()!=0)
			return false;
		return true;
	}
	
	/**
	 * Depth-first search for a HorizontalScrollView, PhotoFeedView or SeekBar whose on-screen
	 * bounds contain the raw point; views that are not VISIBLE are skipped together with their
	 * subtrees.
	 */
	private boolean findHorizontalScrollView(View v, int x, int y){
		if(v.getVisibility()!=View.VISIBLE)
			return false;
		if((v instanceof HorizontalScrollView) || (v instanceof PhotoFeedView) || (v instanceof SeekBar)){
			int l[]=new int[]{ 0, 0 };
			v.getLocationOnScreen(l);
			return x>=l[0] && x<=l[0]+v.getWidth() && y>=l[1] && y<=l[1]+v.getHeight();
		}
		if((v instanceof ViewGroup)){
			ViewGroup vg=(ViewGroup)v;
			for(int i=0;i<vg.getChildCount();i++){
				if(findHorizontalScrollView(vg.getChildAt(i), x, y))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first ViewPager found depth-first; only GONE subtrees are skipped, so INVISIBLE
	 * ones are still searched.
	 */
	private ViewPager findViewPager(View v){
		if(v.getVisibility()==View.GONE)
			return null;
		if(v instanceof ViewPager)
			return (ViewPager)v;
		if((v instanceof ViewGroup)){
			ViewGroup vg=(ViewGroup)v;
			for(int i=0;i<vg.getChildCount();i++){
				ViewPager vp=findViewPager(vg.getChildAt(i));
				if(vp!=null)
					return vp;
			}
		}
		return null;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the menu is open the detector is fed only by the tap-outside path in onTouchEvent.
		if(!menuOpen)
			gestureDetector.onTouchEvent(ev);
		if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
			disableScrollNow=false;
		// Intercepts once a drag is underway, or any event right of the open menu so that a tap
		// there can start closing.
		return scrolling || (menuOpen && ev.getX()>=menuWidth);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
			if(!menuOpen && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
				disableScrollNow=false;
			if(!menuOpen)
				gestureDetector.onTouchEvent(ev);	
			// A press on the exposed content while open turns the open state into a drag that
			// starts at padding=menuWidth with closing set, so the user can drag the content back
			// or release to close.
			if(menuOpen && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && ev.getX()>menuWidth){
				scrolling=true;
				closing=true;
				lastScrollDirection=DIR_NONE;
				padding=menuWidth;
				menuOpen=false;
				disableScrollNow=false;
				startDragging();
				gestureDetector.onTouchEvent(ev);
				requestLayout();
			}else if(menuOpen){
				menuList.dispatchTouchEvent(ev);
				((RefreshableListView)listView).scrollDown();
			}else if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
				disableScrollNow=false;
				if(scrolling){
					// During a drag that began open, a release closes unless the last real
					// movement was rightward. With a leftward fling the duration is
					// padding/|speed|*1000, e.g. 200 px at -800 px/s gives 250 ms.
					if(closing && lastScrollDirection!=DIR_RIGHT){
						if(lastFlingSpeed<0)
							closeMenu((int)Math.abs(padding/(float)lastFlingSpeed*1000));
						else
							closeMenu();
						closing=false;
					}else{
						// Past 70 scaled pixels the menu snaps open; otherwise it snaps back
						// closed.
						if(padding>Global.scale(70)){
							TranslateAnimation anim=new TranslateAnimation(padding, menuWidth, 0, 0);
							TranslateAnimation shadowAnim=new TranslateAnimation(padding-Global.scale(16), menuWidth-Global.scale(16), 0, 0);
							anim.setFillAfter(true);
							shadowAnim.setFillAfter(true);
							if(lastFlingSpeed>0 && padding<menuWidth){
								// Example: padding 135, menuWidth 270 and a speed of 540 px/s give
								// 0.5*(270/540*1000)=250 ms; slower flings are capped at 500 ms.
								long duration=(long)((float)padding/(float)menuWidth*(menuWidth/((float)lastFlingSpeed)*1000));
								if(duration>500)
									duration=500;
								anim.setInterpolator(new DecelerateInterpolator());
								anim.setDuration(duration);
								shadowAnim.setInterpolator(new DecelerateInterpolator());
								shadowAnim.setDuration(duration);
							}else{
								anim.setDuration(300);
								shadowAnim.setDuration(300);
							}
							menuOpen=true;
							getChildAt(CONTENT_VIEW).startAnimation(anim);
							shadowView.startAnimation(shadowAnim);
							// Clearing padding removes the translation while the fill-after
							// animation holds the open look, until the delayed requestLayout lets
							// onLayout place the content at menuWidth.
							padding=0;
							updateDragPosition();
							postDelayed(new Runnable(){
								@Override
								public void run() {
									requestLayout();
								}
							}, anim.getDuration());
						}else{
							TranslateAnimation anim=new TranslateAnimation(padding, 0, 0, 0);
							anim.setFillAfter(true);
							anim.setDuration(300);
							getChildAt(CONTENT_VIEW).startAnimation(anim);
							anim=new TranslateAnimation(padding-Global.scale(16), -Global.scale(16), 0, 0);
							anim.setFillAfter(true);
							anim.setDuration(300);
							shadowView.startAnimation(anim);
							padding=0;
							updateDragPosition();
							postDelayed(new Runnable(){
								@Override
								public void run() {
									requestLayout();
									if(getChildAt(CONTENT_VIEW) instanceof ExtendedTabBar)
										((ExtendedTabBar)getChildAt(CONTENT_VIEW)).setShowTitleOverlay(false);
								}
							}, 300);
						}
						scrolling=false;
						scrollOffset=0;
					}
				}
			}
		return true;
	}
	/**
	 * Set when a drag starts from the open state: release then closes unless the last move was
	 * rightward, and SlideAnimation follows padding at once.
	 */
	private boolean closing=false;
	
	/**
	 * Without translation support, endlessly repeating SlideAnimations redraw the content and
	 * shadow from padding, the shadow offset by -16 scaled pixels. With it, the translation is
	 * applied and any held animations are dropped.
	 */
	private void startDragging(){
		if(setTranslationXMethod==null){
			SlideAnimation anim=new SlideAnimation();
			anim.setRepeatCount(Animation.INFINITE);
			getChildAt(CONTENT_VIEW).startAnimation(anim);
			anim=new SlideAnimation();
			anim.setRepeatCount(Animation.INFINITE);
			anim.offset=Global.scale(-16);
			shadowView.startAnimation(anim);
		}else{
			updateDragPosition();
			getChildAt(CONTENT_VIEW).clearAnimation();
			shadowView.clearAnimation();
		}
		
		if(getChildAt(CONTENT_VIEW) instanceof ExtendedTabBar)
			((ExtendedTabBar)getChildAt(CONTENT_VIEW)).setShowTitleOverlay(true);
	}
	
	private void updateDragPosition(){
		if(setTranslationXMethod!=null){
			try{
				setTranslationXMethod.invoke(getChildAt(CONTENT_VIEW), (float)padding);
				// At padding 0 the shadow goes back to x 0 instead of -16 scaled pixels.
				if(padding==0)
					setTranslationXMethod.invoke(shadowView, 0.0f);
				else
					setTranslationXMethod.invoke(shadowView, (float)(padding-Global.scale(16)));
			}catch(Exception ignore){}
		}
		invalidate();
	}
	
	/**
	 * Animates from the current drag offset, or from menuWidth when the menu sat open with padding
	 * 0, down to 0. After duration+10 ms it clears the held animations and hides the list.
	 */
	public void closeMenu(int duration){
		requestLayout();
		TranslateAnimation anim=new TranslateAnimation(padding==0 ? menuWidth : padding, 0, 0, 0);
		anim.setFillAfter(true);
		anim.setDuration(duration);
		menuOpen=false;
		getChildAt(CONTENT_VIEW).startAnimation(anim);
		anim=new TranslateAnimation((padding==0 ? menuWidth : padding)-Global.scale(16), Global.scale(-16), 0, 0);
		anim.setFillAfter(true);
		anim.setDuration(duration);
		shadowView.startAnimation(anim);
		scrolling=false;
		padding=0;
		updateDragPosition();
		postDelayed(new Runnable(){
			@Override
			public void run() {
				shadowView.clearAnimation();
				getChildAt(CONTENT_VIEW).clearAnimation();
				menuList.setVisibility(View.GONE);
				if(getChildAt(CONTENT_VIEW) instanceof ExtendedTabBar)
					((ExtendedTabBar)getChildAt(CONTENT_VIEW)).setShowTitleOverlay(false);
			}
		}, duration+10);
	}
	
	public void closeMenu(){
		closeMenu(300);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK && menuOpen){
			closeMenu();
			// Marks this Back press so that its key-up is swallowed rather than forwarded.
			backConsumed=true;
			return true;
		}
		try{
			getContext();
			// Forwards the key to the current activity; if there is none or forwarding throws, the
			// event is still reported as handled.
			if(MainActivity.lastInstance!=null && MainActivity.lastInstance.getCurrentActivity()!=null){
				return MainActivity.lastInstance.getCurrentActivity().onKeyDown(keyCode, event);
			}
		}catch(Exception x){}
		return true;
	}
	
	private boolean backConsumed=false;
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(backConsumed && keyCode==KeyEvent.KEYCODE_BACK){
			backConsumed=false;
			return true;
		}
		try{
			getContext();
			if(MainActivity.lastInstance!=null && MainActivity.lastInstance.getCurrentActivity()!=null){
				return MainActivity.lastInstance.getCurrentActivity().onKeyUp(keyCode, event);
			}
		}catch(Exception x){}
		return true;
	}
	
	public void updateInfo(){
		menuList.updateUserInfo();
	}
	
	/**
	 * DIR_LEFT means the finger moved left (positive distanceX), DIR_RIGHT the reverse.
	 */
	private static final int DIR_NONE=0;
	private static final int DIR_LEFT=-1;
	private static final int DIR_RIGHT=1;
	private int lastScrollDirection;
	private int scrollOffset=0;
	
	private GestureDetector.SimpleOnGestureListener gestureListener=new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			lastFlingSpeed=velocityX;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			lastFlingSpeed=0.0f;
			if(disableScrollNow)
				return false;
			// A step that would push the content left of closed is ignored.
			if(padding-distanceX<0)
				return false;
			distanceX+=scrollOffset;
			// A drag is claimed only when its horizontal step beats the vertical one; the list is
			// shown before canScroll decides, and it is reset if canScroll refuses.
			if(!scrolling && Math.abs(distanceX)>Math.abs(distanceY)){
				scrolling=true;
				menuList.setVisibility(View.VISIBLE);
				if(!canScroll(e1)){
					disableScrollNow=true;
					padding=0;
					scrolling=false;
					return false;
				}
				startDragging();
				updateDragPosition();
			}
			if(scrolling){
				// Direction changes only on steps larger than touch slop, so small jitter at
				// release does not flip the close decision.
				if(Math.abs(distanceX)>touchSlop){
					if(distanceX>0)
						lastScrollDirection=DIR_LEFT;
					if(distanceX<0)
						lastScrollDirection=DIR_RIGHT;
				}
				// distanceX is positive when the finger moves left, so padding shrinks toward
				// closed.
				padding-=distanceX;
				if(padding<0){
					disableScrollNow=true;
					padding=0;
					scrolling=false;
					updateDragPosition();
					return false;
				}
				updateDragPosition();
			}
			return true;
		}
	};
	
	private int shadowOffset=0;
	
	/**
	 * For the first 100 ms it ramps linearly from 0 to padding, e.g. padding 200 at 50 ms gives
	 * 100+offset; after that, or while closing, it tracks padding exactly. Both animations stop
	 * once padding reaches 0.
	 */
	private class SlideAnimation extends Animation{
		long startTime=0;
		int offset=0;
		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			t.clear();
			if(startTime==0)
				startTime=System.currentTimeMillis();
			if(System.currentTimeMillis()-startTime>=100 || closing)
				t.getMatrix().setTranslate(padding+offset, 0);
			else
				t.getMatrix().setTranslate((padding/100f)*(System.currentTimeMillis()-startTime)+offset, 0);
			float mv[]=new float[9];
			t.getMatrix().getValues(mv);
			// Records the X translation applied in this frame.
			shadowOffset=Math.round(mv[Matrix.MTRANS_X]);
			if(padding<=0){
				getChildAt(CONTENT_VIEW).clearAnimation();
				shadowView.clearAnimation();
			}
		}
	}
	
	// Index of the content child; the menu list and the shadow are added first
	private static final int CONTENT_VIEW=2;
}
