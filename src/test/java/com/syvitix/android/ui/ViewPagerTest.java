/*
 * Tests the package's ViewPager together with ViewPagerIndicator. A four-page adapter of TextViews
 * records in made each page it instantiates. The pager's change listener is the indicator, and the
 * test's own listener is set on the indicator, so the callbacks logged in log arrive through it.
 * The test checks that no page is made before layout, that three pages are kept around the current
 * one, the callback order for one swipe, and going round at the last page with setLoop.
 */
package com.syvitix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvitix.android.TestEnv;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Paging as FaveActivity and NewsfeedActivity do it: a pager of views, its indicator, a listener. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerTest {
	/**
	 * Callback entries in arrival order; dedupe collapses adjacent repeats before comparing.
	 */
	final ArrayList<String> log=new ArrayList<String>();
	/**
	 * The positions passed to instantiateItem, in order.
	 */
	final ArrayList<Integer> made=new ArrayList<Integer>();

	/**
	 * The four views are made once. instantiateItem adds the same object back each time, so the
	 * view is its own page key.
	 */
	class Pages extends PagerAdapter{
		View[] views;
		Pages(Activity a){
			views=new View[4];
			for(int i=0;i<views.length;i++){
				TextView t=new TextView(a);
				t.setText("page "+i);
				views[i]=t;
			}
		}
		public int getCount(){ return views.length; }
		public void startUpdate(View container){}
		public Object instantiateItem(View container, int position){
			made.add(position);
			((ViewGroup)container).addView(views[position]);
			return views[position];
		}
		public void destroyItem(View container, int position, Object object){
			((ViewGroup)container).removeView((View)object);
		}
		public void finishUpdate(View container){}
		public boolean isViewFromObject(View view, Object object){ return view==object; }
		public Parcelable saveState(){ return null; }
		public void restoreState(Parcelable state, ClassLoader loader){}
	}

	@Test
	public void pagesThroughTheAdapterAndTellsTheListener(){
		Activity a=Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager=new ViewPager(a);
		Pages pages=new Pages(a);
		pager.setAdapter(pages);
		ViewPagerIndicator indicator=new ViewPagerIndicator(a, pager);
		indicator.setTitles(new String[]{"a", "b", "c", "d"});
		pager.setOnPageChangeListener(indicator);
		// set before the pager is laid out: no page is made yet
		pager.setCurrentItem(1, false);
		assertTrue(made.isEmpty());
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			public void onPageScrolled(int position, float offset, int px){
				if(px==0)
					log.add("settled "+position);
			}
			public void onPageSelected(int position){
				log.add("selected "+position);
			}
			public void onPageScrollStateChanged(int state){
				log.add("state "+state);
			}
		});
		a.setContentView(pager);
		shadowOf(Looper.getMainLooper()).idle();
		// the current page and its neighbours
		assertEquals(3, pager.getChildCount());
		assertTrue(made.containsAll(java.util.Arrays.asList(0, 1, 2)));
		int w=pager.getWidth();
		assertTrue(w>0);
		// The current page sits at the pager's left edge.
		assertEquals(0, pages.views[1].getLeft());
		// a swipe to the left turns to page 2; page 0 goes, page 3 comes
		TestEnv.swipe(pager, w*0.9f, w*0.1f);
		assertEquals(2, pager.getCurrentPage());
		// Adjacent duplicates, such as repeated scroll calls with px 0, are collapsed first.
		assertEquals(java.util.Arrays.asList("state 1", "selected 2", "state 2", "settled 2", "state 0"), dedupe(log));
		assertEquals(null, pages.views[0].getParent());
		assertEquals(pager, pages.views[3].getParent());
		// at the last page a further swipe goes nowhere; with setLoop it goes round to the first
		pager.setCurrentItem(3, false);
		log.clear();
		TestEnv.swipe(pager, w*0.9f, w*0.1f);
		assertEquals(3, pager.getCurrentPage());
		pager.setLoop(true);
		TestEnv.swipe(pager, w*0.9f, w*0.1f);
		assertEquals(0, pager.getCurrentPage());
		assertTrue(log.contains("selected 0"));
	}

	/**
	 * Drops each entry equal to the one just before it; for example, [a, a, b, a] becomes [a, b,
	 * a].
	 */
	static ArrayList<String> dedupe(ArrayList<String> l){
		ArrayList<String> r=new ArrayList<String>();
		for(String s:l)
			if(r.isEmpty() || !r.get(r.size()-1).equals(s))
				r.add(s);
		return r;
	}
}
