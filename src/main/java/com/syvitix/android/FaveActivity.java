/*
 * Shows five list views as swipeable pages with a titled indicator above them, and loads each
 * page's data only when that page is first selected. onCreate builds every view up front and hands
 * them to a fixed five-page adapter. It then opens on the page from the "tab" extra, or page 2 if
 * there is none. Page changes come back through onPageSelected, which starts loading and tracks
 * the previous page so the photo page can be deactivated when the user leaves it. onResume
 * refreshes the lists each time the screen returns.
 */
package com.syvitix.android;

import java.lang.reflect.Method;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

public class FaveActivity extends CustomTitleActivity implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private LinearLayout contentView;
	private ViewPagerIndicator pagerIndicator;
	private VideoListView videos;
	private PhotoListView photos;
	private NewsView posts;
	private UserListView users, links;
	/**
	 * These flags make sure the user page and the post page load only once; the video and link
	 * pages instead check whether their lists are empty.
	 */
	private boolean usersLoaded=false;
	private boolean postsLoaded=false;
	/**
	 * Starts at 2, the default page, so the first change never deactivates the photo page.
	 */
	private int prevPage=2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView=new LinearLayout(this);
		contentView.setOrientation(LinearLayout.VERTICAL);
		
		users=new UserListView(this, UserListView.TYPE_FAVE);
		videos=new VideoListView(this, 0, 2);
		photos=new PhotoListView(this);
		posts=new NewsView(this, true);
		links=new UserListView(this, UserListView.TYPE_FAVE_LINKS);
		
		posts.initFave();
		photos.setType(4, 0);
		
		pager=new ViewPager(this);
		pager.setAdapter(new FavePagerAdapter());
		pagerIndicator=new ViewPagerIndicator(this, pager);
		
		pagerIndicator.setTitles(getResources().getStringArray(R.array.fave_tabs));
		
		// The pager reports to the indicator, and this activity is registered with the indicator
		// further down rather than with the pager.
		pager.setOnPageChangeListener(pagerIndicator);
		contentView.addView(pagerIndicator);
		contentView.addView(pager);
		
		// Calling onPageScrolled with offset 0 places the indicator on the start page straight
		// away, matching the unanimated setCurrentItem.
		if(getIntent().hasExtra("tab")){
			pager.setCurrentItem(getIntent().getIntExtra("tab", 2), false);
			pagerIndicator.onPageScrolled(getIntent().getIntExtra("tab", 2), 0, 0);
		}else{
			pager.setCurrentItem(2, false);
			pagerIndicator.onPageScrolled(2, 0, 0);
		}
		pagerIndicator.setOnPageChangeListener(this);
		setContentView(contentView);
		// With a "tab" extra, onPageSelected loads that page; otherwise page 2 is loaded here and
		// flagged so that selecting it later does not load it again.
		if(getIntent().hasExtra("tab")){
			onPageSelected(getIntent().getIntExtra("tab", 2));
		}else{
			users.loadData();
			usersLoaded=true;
		}
	}

	public void onPageScrollStateChanged(int state) {
		
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	public void onPageSelected(int page) {
		if(page==0 && videos.getCount()==0)
			videos.loadData();
		if(page==1)
			photos.onActivate();
		if(page==3 && !postsLoaded){
			posts.loadData(true);
			postsLoaded=true;
		}
		if(page==2 && !usersLoaded){
			users.loadData();
			usersLoaded=true;
		}
		// The links list counts as empty when it holds only header and footer rows: with 1 header
		// and 1 footer, a count of 2 triggers a load.
		if(page==4 && links.list.getCount()==links.list.getHeaderViewsCount()+links.list.getFooterViewsCount())
			links.loadData();
		if(prevPage==1)
			photos.onDeactivate();
		prevPage=page;
	}
	
	@Override
	public void onBackPressed() {
		// Back is passed by reflection to the parent's onBackPressed, and any failure is ignored.
		// super is never called, so without a parent Back does nothing.
		if(getParent()!=null){
			try {
				Method m=getParent().getClass().getMethod("onBackPressed");
				m.invoke(getParent());
			} catch (Exception e) {}
		}
	}
	
	private class FavePagerAdapter extends PagerAdapter{

		public int getCount() {
			return 5;
		}

		public void startUpdate(View container) {}

		/**
		 * The same prebuilt views are reused, so destroyItem must remove each one before it can be
		 * added to the container again.
		 */
		public Object instantiateItem(View container, int position) {
			View v = null;
			switch(position){
			case 0: v=videos; break;
			case 1: v=photos; break;
			case 2: v=users; break;
			case 3: v=posts; break;
			case 4: v=links; break;
			}
			if(v!=null)
				((ViewGroup)container).addView(v);
			return v;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewGroup)container).removeView((View)object);
		}

		public void finishUpdate(View container) {}

		public boolean isViewFromObject(View view, Object object) {
			return view==(View)object;
		}

		public Parcelable saveState() {
			return null;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {}
		
	}
	
	/**
	 * Each return to this screen redraws the lists, so changes made elsewhere show up.
	 */
	public void onResume() {
		super.onResume();
		videos.invalidateList();
		users.invalidateList();
		links.invalidateList();
		posts.updateList2();
	}
}
