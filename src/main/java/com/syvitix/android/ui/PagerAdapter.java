package com.syvitix.android.ui;

import android.os.Parcelable;
import android.view.View;

/**
 * The pages of a ViewPager. instantiateItem adds page "position" to the container and returns
 * the object that stands for it; isViewFromObject tells which child view that object is.
 * Around each change of pages the pager calls startUpdate and finishUpdate.
 */
public abstract class PagerAdapter {
	/** getItemPosition: the page is where it was. */
	public static final int POSITION_UNCHANGED=-1;
	/** getItemPosition: the page is no longer part of the adapter. */
	public static final int POSITION_NONE=-2;
	private ViewPager pager;

	public abstract int getCount();

	public abstract void startUpdate(View container);

	public abstract Object instantiateItem(View container, int position);

	public abstract void destroyItem(View container, int position, Object object);

	public abstract void finishUpdate(View container);

	public abstract boolean isViewFromObject(View view, Object object);

	public abstract Parcelable saveState();

	public abstract void restoreState(Parcelable state, ClassLoader loader);

	/** The page's position now, POSITION_UNCHANGED or POSITION_NONE. */
	public int getItemPosition(Object object){
		return POSITION_UNCHANGED;
	}

	/** The pager asks getCount and getItemPosition again. */
	public void notifyDataSetChanged(){
		if(pager!=null)
			pager.dataSetChanged();
	}

	void setPager(ViewPager p){
		pager=p;
	}
}
