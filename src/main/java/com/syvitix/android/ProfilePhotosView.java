/*
 * A vertical layout that puts a ViewPager of up to three photo pages (user list, all list, albums)
 * above a title indicator. PhotoPagesAdapter maps pager positions to those views, shifting every
 * position by one once setShowUserPhotos(false) hides the user page. onResume, onPause and page
 * selection activate only the view for the current page, and the isActive flag gates selection
 * callbacks between those two calls. While the view is attached to a window, a broadcast receiver
 * appends photos from matching ACTION_ADD_PHOTOS intents to the all or user list.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

import java.util.List;
import java.util.Vector;

public class ProfilePhotosView extends LinearLayout {
	private ViewPager pager;
	private ViewPagerIndicator pagerIndicator;
	private PhotoListView allList, userList;
	private PhotoAlbumsView albums;
	private String[] titles = {};
	/**
	 * isActive changes only in onResume and onPause, so selecting a page before onResume activates
	 * nothing.
	 */
	private boolean showUserPhotos = true, isActive=false;
	public static String ACTION_ADD_PHOTOS="com.syvitix.android.ADD_LIST_PHOTOS";
	private int uid;

	public ProfilePhotosView(Context context, int uid) {
		super(context);
		this.uid = uid;
		init();
	}

	/**
	 * This constructor leaves uid at 0, so the lists and albums are built for uid 0 and the
	 * receiver accepts only intents whose uid extra is 0 or missing.
	 */
	public ProfilePhotosView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ProfilePhotosView.ACTION_ADD_PHOTOS);
		// Registration here pairs with unregistration on detach; the two must stay balanced,
		// because unregisterReceiver throws for a receiver that is not registered.
		getContext().registerReceiver(receiver, filter);
		Log.d("vk", "on attached");
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(receiver);
		Log.d("vk", "on detached");
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("vk", "ONRECEIVE " + intent.getAction());
			if (ProfilePhotosView.ACTION_ADD_PHOTOS.equals(intent.getAction())) {
				// A missing uid extra reads as 0, so such intents reach only a view whose uid is
				// 0.
				if (intent.getIntExtra("uid", 0) != uid)
					return;
				Parcelable[] p;
				try {
					p = intent.getParcelableArrayExtra("photos");
				} catch (RuntimeException e) {
					return;
				}
				if (p == null)
					return;
				Vector<Photo> photos = new Vector<Photo>();
				for (Parcelable ph : p) {
					// Non-Photo entries are skipped, so an array holding none still appends an
					// empty list.
					if (ph instanceof Photo)
						photos.add((Photo) ph);
				}
				// list_type 2 goes to the all list and 1 to the user list; any other value drops
				// the photos. The total passed is 0.
				if (intent.getIntExtra("list_type", 0) == 2)
					allList.appendList(photos, 0);
				if (intent.getIntExtra("list_type", 0) == 1)
					userList.appendList(photos, 0);
			}
		}
	};

	private void init() {
		setOrientation(VERTICAL);
		pager = new ViewPager(getContext());
		pagerIndicator = new ViewPagerIndicator(getContext(), pager,
				R.drawable.bg_navbar_black,
				R.drawable.ic_nav_arrow_left_black,
				R.drawable.ic_nav_arrow_right_black, 0xFFFFFFFF, 0xFFB2B2B2);
		pagerIndicator.setShadow(0xFF000000, 0xFFFFFFFF);
		pager.setOnPageChangeListener(pagerIndicator);
		LinearLayout.LayoutParams pparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the pager take all height left over after the indicator's wrap-content
		// row.
		pparams.weight = 1;
		pager.setLayoutParams(pparams);
		addView(pager);
		pagerIndicator.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(pagerIndicator);

		pager.setAdapter(new PhotoPagesAdapter());
		allList = new PhotoListView(getContext());
		allList.setType(2, uid);
		userList = new PhotoListView(getContext());
		userList.setType(1, uid);
		// Position 1 is the all list while three pages show; the indicator is then moved by hand
		// to match.
		pager.setCurrentItem(1, false);
		albums = new PhotoAlbumsView(getContext(), uid);
		pagerIndicator.onPageScrolled(1, 0, 0);
		titles = new String[] { getResources().getString(R.string.photos_sub_with),
				getResources().getString(R.string.photos_sub_all), getResources().getString(R.string.photos_sub_albums) };
		pagerIndicator.setTitlesInLowercase(false);
		pagerIndicator.setTitles(titles);

		pagerIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageSelected(int pos) {
						if(!isActive)
                            return;
						// With the user page hidden, the positions shift so that 0 means allList
						// and 1 means albums, the same mapping instantiateItem uses.
						if (!showUserPhotos)
							pos++;
						if (pos == 0) {
							userList.onActivate();
							allList.onDeactivate();
							albums.onDeactivate();
						} else if (pos == 1) {
							allList.onActivate();
							userList.onDeactivate();
							albums.onDeactivate();
						} else if (pos == 2) {
							userList.onDeactivate();
							allList.onDeactivate();
							albums.onActivate();
						}
					}

					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					public void onPageScrollStateChanged(int arg0) {
					}
				});
	}

	public void setShowUserPhotos(boolean show) {
		// Only hiding is handled: true does nothing, so the user page cannot come back. The titles
		// array shrinks to two entries, which is why setUserName then returns before overwriting
		// titles[0].
		if (!show) {
			String[] tt = { getResources().getString(R.string.photos_sub_all), getResources().getString(R.string.photos_sub_albums) };
			titles = tt;
			pagerIndicator.setTitles(titles);
			pager.setCurrentItem(0, false);
			pagerIndicator.onPageScrolled(0, 0, 0);
			showUserPhotos = false;
			pager.getAdapter().notifyDataSetChanged();
		}
	}

	public void setUserName(String n) {
		if (!showUserPhotos)
			return;
		// The name is formatted into the photos_sub_with string, replacing only the first title.
		titles[0] = getResources().getString(R.string.photos_sub_with, n);
		pagerIndicator.setTitles(titles);
	}

	public void setPage(int p) {
		pager.setCurrentItem(p, false);
		pagerIndicator.onPageScrolled(p, 0, 0);
	}

	public void onResume() {
		isActive=true;
		// Same offset as the page listener, e.g. pager page 0 with the user page hidden activates
		// allList.
		int page=pager.getCurrentPage()+(showUserPhotos?0:1);
		switch(page){
			case 0: userList.onActivate(); break;
			case 1: allList.onActivate(); break;
			case 2: albums.onActivate(); break;
		}
	}
	public void onPause() {
        isActive=false;
        int page=pager.getCurrentPage()+(!showUserPhotos?1:0);
		switch(page){
			case 0: userList.onDeactivate(); break;
			case 1: allList.onDeactivate(); break;
			case 2: albums.onDeactivate(); break;
		}
	}

	public void setAllPhotosList(List<Photo> p, int total) {
		allList.appendList(p, total);
	}

	public Vector<Photo> getAllPhotosList(){
		return allList.getList();
	}
	
	public void setAllPhotosList(Photo[] list) {
		Vector<Photo> ph = new Vector<Photo>();
		for (Photo p : list)
			ph.add(p);
		setAllPhotosList(ph, 0);
	}
	
	public int getAllPhotosTotal(){
		return allList.total;
	}

	private class PhotoPagesAdapter extends PagerAdapter {

		public int getCount() {
			return showUserPhotos ? 3 : 2;
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}

		/**
		 * Example: with the user page hidden, position 1 becomes 2 and albums is added. An unknown
		 * position adds nothing and returns null.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			FrameLayout ret = null;
			if (!showUserPhotos)
				arg1++;
			Log.d("vk", "instantiateItem " + arg1);
			switch (arg1) {
			case 0:
				((ViewGroup) arg0).addView(userList);
				ret = userList;
				break;
			case 1:
				((ViewGroup) arg0).addView(allList);
				ret = allList;
				break;
			case 2:
				((ViewGroup) arg0).addView(albums);
				ret = albums;
				break;
			}
			return ret;
		}

		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewGroup) arg0).removeView((View) arg2);
		}

		public void finishUpdate(View arg0) {
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the view itself, so the view is matched by equals.
			return arg0.equals(arg1);
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		// -2 marks an item that is no longer part of the adapter
		@Override
		public int getItemPosition(Object object) {
			// After setShowUserPhotos(false), userList maps to -2 and allList moves from 1 to 0,
			// so notifyDataSetChanged drops the user page and repositions the others.
			if (showUserPhotos) {
				return object.equals(userList) ? 0 : object.equals(allList) ? 1
						: object.equals(albums) ? 2 : -2;
			} else {
				return object.equals(allList) ? 0 : object.equals(albums) ? 1
						: -2;
			}
		}
	};
}
