/*
 * Shows a four-page swipeable feed screen: a news list, a replies list backed by
 * NotificationsView, a comments list and a search list, with the first two swapped on tablets. A
 * title indicator sits between the pager and this activity, and it forwards page events here. The
 * comments and replies pages load their data lazily, the first time they are reached. A broadcast
 * receiver keeps the visible lists and both feed caches in step when posts are added, deleted,
 * updated or replaced elsewhere. The unread notification count is shown in the replies tab title
 * and is cleared through markNotificationsAsRead.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvitix.android.api.NotificationsMarkAsViewed;
import com.syvitix.android.cache.NewsfeedCache;
import com.syvitix.android.cache.NewsfeedCommentsCache;
import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

public class NewsfeedActivity extends CustomTitleActivity implements ViewPager.OnPageChangeListener{
	/**
	 * All three are NewsView instances. commentsView is switched to comments mode and searchView
	 * to search mode in onCreate.
	 */
	private NewsView newsView, commentsView, searchView;
	private NotificationsView notificationsView;
	/**
	 * commentsLoaded and repliesLoaded make each lazy first load run at most once for this
	 * instance.
	 */
	private boolean newsLoaded=false, commentsLoaded=false, repliesLoaded=false;
	private ViewPager pager;
	private ViewPagerIndicator indicator;
	private String[] tabTitles;
	/**
	 * This is the last selected page, so leaving the search page (index 3) can unfocus its field.
	 */
	private int prevPosition=1;
	/**
	 * The value is in seconds (one day). It is compared against the seconds elapsed since the
	 * cache was last updated.
	 */
	public static final int FULL_RELOAD_TIME=86400;
	/**
	 * This points to the most recently created instance. onDestroy clears it only if it still
	 * points to that instance, so an older instance being destroyed cannot null out a newer one.
	 */
	public static NewsfeedActivity sharedInstance;
 	
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new post is prepended only if the current user owns it, or if it has a negative
			// owner ID that equals its user ID.
			if("com.syvitix.android.NEW_POST_ADDED".equals(intent.getAction())){
				NewsEntry post=(NewsEntry) intent.getParcelableExtra("entry");
				if(post.ownerID==Global.uid || (post.ownerID < 0 && post.ownerID==post.userID)){
					newsView.prepend(post);
					NewsfeedCache.add(post, NewsfeedActivity.this);
				}
			}
			if("com.syvitix.android.POST_DELETED".equals(intent.getAction())){
				// Missing extras default to 0. The post is removed from both lists and from both
				// caches.
				newsView.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
				commentsView.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0));
				NewsfeedCache.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), NewsfeedActivity.this);
				NewsfeedCommentsCache.remove(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), NewsfeedActivity.this);
			}
			if("com.syvitix.android.POST_UPDATED".equals(intent.getAction())){
				newsView.update(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false));
				commentsView.update(intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false));
				// The caches also receive the retweeted flag, which the views' update calls do not
				// take.
				NewsfeedCache.update(NewsfeedActivity.this, intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false), intent.getBooleanExtra("retweeted", false));
				NewsfeedCommentsCache.update(NewsfeedActivity.this, intent.getIntExtra("owner_id", 0), intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false), intent.getBooleanExtra("retweeted", false));
			}
			if("com.syvitix.android.POST_REPLACED".equals(intent.getAction())){
				NewsEntry post=(NewsEntry) intent.getParcelableExtra("entry");
				if(post.ownerID==Global.uid || (post.ownerID < 0 && post.ownerID==post.userID)){
					newsView.replace(post);
					// The cache entry is removed before the new copy is added, so the cache keeps
					// only the replaced post. Only the news list is updated, not the comments
					// list.
					NewsfeedCache.remove(post.ownerID, post.postID, context);
					NewsfeedCache.add(post, NewsfeedActivity.this);
				}
			}
			if(ACTION_RELOAD_FROM_CACHE.equals(intent.getAction())){
				newsView.reloadFromCache();
			}
		}
	};
	public static final String ACTION_RELOAD_FROM_CACHE="com.syvitix.android.RELOAD_FROM_CACHE";

	public void onCreate(Bundle savedInstanceState) {
		// This is assigned before super.onCreate, so the static reference is available during the
		// rest of setup.
		sharedInstance=this;
		super.onCreate(savedInstanceState);
		newsView=new NewsView(this);
		commentsView=new NewsView(this, true);
		commentsView.init();
		commentsView.setCommentsMode(true);
		notificationsView=new NotificationsView(this);
		searchView=new NewsView(this, true);
		searchView.initWithSearch();
		searchView.setSearchQuery("");
		
		pager=new ViewPager(this);
		
		indicator=new ViewPagerIndicator(this, pager);
		// Indices 0 and 1 swap on tablets, matching the page mapping in
		// NewsPagesAdapter.instantiateItem.
		tabTitles=new String[]{getResources().getString(Global.isTablet ? R.string.replies : R.string.newsfeed), getResources().getString(Global.isTablet ? R.string.newsfeed : R.string.replies), getResources().getString(R.string.comments), getResources().getString(R.string.search)};
		indicator.setTitles(tabTitles);
		pager.setOnPageChangeListener(indicator);
		// The pager reports to the indicator, and the indicator relays the events to this
		// activity's listener methods.
		indicator.setOnPageChangeListener(this);
		pager.setAdapter(new NewsPagesAdapter());
		if(Global.isTablet){
			// Tablets start on the news page at index 1. The indicator is moved explicitly so its
			// highlight matches the pager.
			pager.setCurrentItem(1, false);
			indicator.onPageScrolled(1, 0f, 0);
		}
		
		LinearLayout rootLayout=new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(indicator);
		rootLayout.addView(pager);
		setContentView(rootLayout);
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.NEW_POST_ADDED");
		filter.addAction("com.syvitix.android.POST_DELETED");
		filter.addAction("com.syvitix.android.POST_UPDATED");
		filter.addAction("com.syvitix.android.POST_REPLACED");
		filter.addAction(ACTION_RELOAD_FROM_CACHE);
		// Only senders holding the named permission can deliver these broadcasts. The receiver is
		// unregistered in onDestroy.
		registerReceiver(receiver, filter, "su.ynd.vk2.permission.ACCESS_DATA", null);
		
		ImageView btn=new ImageView(this);
		btn.setImageResource(R.drawable.ic_btn_photo);
		LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lparams.gravity=Gravity.CENTER_VERTICAL;
		// The photo button goes on the right with a wider margin on tablets, and on the left on
		// phones.
		if(Global.isTablet)
			lparams.rightMargin=Global.scale(10);
		else
			lparams.leftMargin=Global.scale(3);
		btn.setLayoutParams(lparams);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showPhotoDialog();
			}
		});
		if(Global.isTablet)
			addViewAtRight(btn);
		else
			addViewAtLeft(btn);
		
		btn=new ImageView(this);
		btn.setImageResource(R.drawable.ic_btn_write);
		lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lparams.gravity=Gravity.CENTER_VERTICAL;
		lparams.rightMargin=Global.scale(3);
		btn.setLayoutParams(lparams);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(NewsfeedActivity.this, NewPostActivity.class);
				startActivity(intent);
			}
		});
		addViewAtRight(btn);
		
		// refreshOnOpen defaults to true, and a refresh happens only when the cache already has
		// entries. The argument is true if the cache is under a day old. For example, 3600 s
		// elapsed gives 3600 < 86400, so true; two days elapsed gives 172800, so false.
		if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("refreshOnOpen", true)){
			if(NewsfeedCache.hasEntries(this)){
				newsView.refresh(System.currentTimeMillis()/1000 - NewsfeedCache.getUpdateTime(this) < FULL_RELOAD_TIME);
			}
		}
		
		// A one-time hint is shown on phones when logged in. The "slide_replies" flag in the
		// "tutorial" preferences stops it from appearing again. The toast's text is replaced by
		// the inflated layout.
		if(!Global.isTablet && Global.accessToken!=null && !getSharedPreferences("tutorial", 0).getBoolean("slide_replies", false)){
			Toast tst=Toast.makeText(this, "qwerty", Toast.LENGTH_LONG);
			tst.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, Global.scale(80));
			tst.setMargin(5, 0);
			View view=View.inflate(this, R.layout.help1, null);
			Global.setFontOnAll(view);
			tst.setView(view);
			tst.show();
			getSharedPreferences("tutorial", 0).edit().putBoolean("slide_replies", true).commit();
		}
	}
	
	private void showPhotoDialog(){
		PackageManager pm=getPackageManager();
		// The SDK level is parsed from the Build.VERSION.SDK string. Below level 5, or when a
		// camera exists, a menu is offered; otherwise the new-post screen opens directly.
		if(Integer.parseInt(Build.VERSION.SDK)<5 || Global.hasSysFeature(pm, "android.hardware.camera")){
			new AlertDialog.Builder(this)
			.setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent=new Intent(NewsfeedActivity.this, NewPostActivity.class);
					// Menu items are numbered from 1, so picking the second item sends qp=2, the
					// same value the no-camera path sends.
					intent.putExtra("qp", which+1);
					startActivity(intent);
				}
			})
			.setTitle(R.string.add_photo_title)
			.show();
		}else{
			Intent intent=new Intent(this, NewPostActivity.class);
			intent.putExtra("qp", 2);
			startActivity(intent);
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(receiver);
		if(sharedInstance==this)
			sharedInstance=null;
	}

	public void loadData(){
		newsView.loadData(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		newsView.onResume();
		commentsView.onResume();
		notificationsView.onResume();
		// The replies page is index 0 on tablets and 1 on phones. If it is showing, the unread
		// count is rechecked after 1000 ms before marking notifications as read.
		if(pager.getCurrentPage()==(Global.isTablet ? 0 : 1)){
			notificationsView.postDelayed(new Runnable(){
				public void run(){
					if(LongPollService.numNotifications>0){
						markNotificationsAsRead();
						notificationsView.refresh();
					}
				}
			}, 1000);
		}
		// The count is capped in the title: 5 unread gives " (5)" and 150 gives " (99+)".
		if(LongPollService.numNotifications>0)
			tabTitles[Global.isTablet ? 0 : 1]=getResources().getString(R.string.replies)+" ("+(LongPollService.numNotifications<100 ? LongPollService.numNotifications : "99+")+")";
		else
			tabTitles[Global.isTablet ? 0 : 1]=getResources().getString(R.string.replies);
		indicator.setTitles(tabTitles);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		newsView.onPause();
		commentsView.onPause();
		notificationsView.onPause();
	}
	
	public void markNotificationsAsRead(){
		// On success, the global unread count is reset, the first MainActivity tab badge is
		// cleared, the menu counter is zeroed and the tab title is restored. Failures are ignored,
		// so the count stays as it was.
		new NotificationsMarkAsViewed().setCallback(new NotificationsMarkAsViewed.Callback(){
			public void success(){
				LongPollService.numNotifications=0;
				if(MainActivity.lastInstance!=null)
					MainActivity.lastInstance.setTabBadge(0, 0);
				MenuListView.counters.put("notifications", 0);
				if(MenuListView.lastInstance!=null)
					MenuListView.lastInstance.updateList();
				tabTitles[Global.isTablet ? 0 : 1]=getResources().getString(R.string.replies);
				indicator.setTitles(tabTitles);
			}
			public void fail(int ecode, String emsg){
			}
		}).exec(this);
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if(position==3){
			// The search field is focused after 200 ms only while there are no results yet.
			if(searchView.news.size()==0)
				searchView.postDelayed(new Runnable(){
					public void run(){
						searchView.focusSearchField();
					}
				}, 200);
		}else if(prevPosition==3)
			searchView.postDelayed(new Runnable(){
				public void run(){
					searchView.unfocusSearchField();
				}
			}, 200);
		prevPosition=position;
		// The first visit to the replies page loads notifications only if the list is empty. Every
		// visit with unread items refreshes the list and marks it read.
		if(position==(Global.isTablet ? 0 : 1)){
			if(!repliesLoaded){
				if(notificationsView.getCount()==0)
					notificationsView.loadData(true);
				repliesLoaded=true;
			}
			if(LongPollService.numNotifications>0){
				notificationsView.refresh();
				markNotificationsAsRead();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// State 0 means the pager is idle. The comments page loads once, when the pager first
		// settles on it.
		if(state==0){
			if(pager.getCurrentPage()==2){
				if(!commentsLoaded){
					commentsView.loadData(false);
					commentsLoaded=true;
				}
			}
		}
		// dragging started
		if(state==1){
			newsView.deselectAll();
			commentsView.deselectAll();
		}
	}
	
	@Override
	public boolean onSearchRequested(){
		// The request switches to the search page with animation and focuses the field after 1000
		// ms. It returns true to mark the request as handled.
		pager.setCurrentItem(3, true);
		searchView.postDelayed(new Runnable(){
			public void run(){
				searchView.focusSearchField();
			}
		}, 1000);
		return true;
	}
	
	/**
	 * There is a fixed set of four pages, and each page object is one of the activity's long-lived
	 * views. saveState returns null, so the pager keeps no page state of its own.
	 */
	private class NewsPagesAdapter extends PagerAdapter{
		public int getCount(){
			return 4;
		}
		
		public void startUpdate(View container){
		}
		
		public Object instantiateItem(View container, int position){
			View view=null;
			switch(position){
			case 0:
				if(Global.isTablet)
					view=notificationsView;
				else
					view=newsView;
				break;
			case 1:
				if(Global.isTablet)
					view=newsView;
				else
					view=notificationsView;
				break;
			case 2:
				view=commentsView;
				break;
			case 3:
				view=searchView;
				break;
			}
			// view stays null only for positions outside 0 to 3.
			if(view!=null)
				((ViewGroup)container).addView(view);
			return view;
		}
		
		public void destroyItem(View container, int position, Object object){
			((ViewGroup)container).removeView((View)object);
		}
		
		public void finishUpdate(View container){
		}
		
		public boolean isViewFromObject(View view, Object object){
			// The page object returned by instantiateItem is the view itself, so identity
			// comparison is enough.
			return view==(View)object;
		}
		
		public Parcelable saveState(){
			return null;
		}
		
		public void restoreState(Parcelable state, ClassLoader loader){
		}
	}
}
