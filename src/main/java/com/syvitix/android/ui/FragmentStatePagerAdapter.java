/*
 * Keeps one fragment per page position for the pager. instantiateItem reuses the fragment still
 * held for a position or asks getItem for a new one, handing it any state saved when that page was
 * last removed. destroyItem saves that state and removes the fragment. Both queue their work on
 * one shared FragmentTransaction, which finishUpdate commits, so every batch of these calls must
 * end with finishUpdate. saveState and restoreState carry the saved states and the added fragments
 * across a rebuild.
 */
package com.syvitix.android.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

/**
 * Pages that are fragments (android.app): each page's fragment is added to the pager (which
 * needs an id) with the tag "page"+position, and removed when it leaves, keeping its saved state
 * for when the page is made again.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager fm;
	private FragmentTransaction transaction;
	private ArrayList<Fragment.SavedState> states=new ArrayList<Fragment.SavedState>();
	private ArrayList<Fragment> fragments=new ArrayList<Fragment>();

	public FragmentStatePagerAdapter(FragmentManager fm){
		this.fm=fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(View container){
	}

	@Override
	public Object instantiateItem(View container, int position){
		// A fragment still held for this position is returned as it is, so a repeated call doesn't
		// add it twice.
		if(fragments.size()>position && fragments.get(position)!=null)
			return fragments.get(position);
		Fragment f=getItem(position);
		if(states.size()>position && states.get(position)!=null)
			f.setInitialSavedState(states.get(position));
		// The list grows with nulls; position 5 on an empty list adds six slots before the set.
		while(fragments.size()<=position)
			fragments.add(null);
		fragments.set(position, f);
		if(transaction==null)
			transaction=fm.beginTransaction();
		transaction.add(container.getId(), f, "page"+position);
		return f;
	}

	@Override
	public void destroyItem(View container, int position, Object object){
		Fragment f=(Fragment)object;
		while(states.size()<=position)
			states.add(null);
		// Only an added fragment has state to save; otherwise the slot is cleared so an older
		// state isn't reused.
		states.set(position, f.isAdded() ? fm.saveFragmentInstanceState(f) : null);
		// Checking identity keeps a newer fragment at this position from being dropped.
		if(fragments.size()>position && fragments.get(position)==f)
			fragments.set(position, null);
		if(transaction==null)
			transaction=fm.beginTransaction();
		transaction.remove(f);
	}

	@Override
	public void finishUpdate(View container){
		if(transaction!=null){
			// Runs the queued adds and removes at once, even after the activity's state is saved;
			// the next call starts a fresh transaction.
			transaction.commitNowAllowingStateLoss();
			transaction=null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object){
		return ((Fragment)object).getView()==view;
	}

	@Override
	public Parcelable saveState(){
		Bundle b=new Bundle();
		b.putParcelableArrayList("states", states);
		for(int i=0;i<fragments.size();i++)
			if(fragments.get(i)!=null && fragments.get(i).isAdded())
				fm.putFragment(b, "f"+i, fragments.get(i));
		return b;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader){
		if(state==null)
			return;
		Bundle b=(Bundle)state;
		b.setClassLoader(loader);
		states=b.getParcelableArrayList("states");
		if(states==null)
			states=new ArrayList<Fragment.SavedState>();
		fragments.clear();
		for(String key:b.keySet()){
			if(!key.startsWith("f"))
				continue;
			// A key such as "f3" puts its fragment back at index 3.
			int i=Integer.parseInt(key.substring(1));
			Fragment f=fm.getFragment(b, key);
			if(f==null)
				continue;
			while(fragments.size()<=i)
				fragments.add(null);
			fragments.set(i, f);
		}
	}
}
