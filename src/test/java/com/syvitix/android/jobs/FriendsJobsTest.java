package com.syvitix.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.APIRequest;
import com.syvitix.android.FriendsActivity;
import com.syvitix.android.Global;
import com.syvitix.android.MainActivity;
import com.syvitix.android.NetworkStateReceiver;
import com.syvitix.android.TestEnv;
import com.syvitix.android.UserProfile;
import com.syvitix.android.cache.FriendsCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22-J25: friends lists, finding a person, requests and suggestions, add or remove a friend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
	@Before
	public void setUp(){
		TestEnv.server();
		TestEnv.signIn(1);
		Global.friends=null;
		Global.friendHints=null;
		Global.realFriendCount=-1;
	}

	static <T extends View> List<T> find(View v, Class<T> cls, List<T> r){
		if(cls.isInstance(v))
			r.add(cls.cast(v));
		if(v instanceof ViewGroup)
			for(int i=0;i<((ViewGroup)v).getChildCount();i++)
				find(((ViewGroup)v).getChildAt(i), cls, r);
		return r;
	}

	/** The rows of a list: the first text of each, "#title" for a section header. */
	static List<String> rows(ListView l){
		List<String> r=new ArrayList<String>();
		ListAdapter a=l.getAdapter();
		for(int i=l.getHeaderViewsCount();i<a.getCount()-l.getFooterViewsCount();i++){
			View v=a.getView(i, null, l);
			if(!(v instanceof ViewGroup)){
				r.add("#"+((TextView)v).getText());
				continue;
			}
			for(TextView t:find(v, TextView.class, new ArrayList<TextView>()))
				if(t.getText().length()>0){
					r.add(t.getText().toString());
					break;
				}
		}
		return r;
	}

	/** The own friend list as the start loads it (NetworkStateReceiver.updateInfo), then the Friends tab. */
	static FriendsActivity friendsTab(){
		NetworkStateReceiver.updateInfo(RuntimeEnvironment.getApplication());
		TestEnv.idleUntil(() -> Global.friends!=null);
		MainActivity m=Robolectric.buildActivity(MainActivity.class).setup().get();
		m.setTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		return (FriendsActivity)m.getLocalActivityManager().getActivity("a4");
	}

	static List<ListView> lists(Activity a){
		return find(a.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>());
	}

	/** A pull down on a list, as the finger does it. */
	static void pull(View v){
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for(int y=20;y<=400;y+=40)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static void tap(ListView l, int row){
		int pos=row+l.getHeaderViewsCount();
		l.performItemClick(null, pos, l.getAdapter().getItemId(pos));
	}

	static Intent started(){
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static FriendsActivity open(Intent i){
		return Robolectric.buildActivity(FriendsActivity.class, i.setClass(RuntimeEnvironment.getApplication(), FriendsActivity.class)).setup().get();
	}

	@Test
	public void friendLists() throws Exception{
		FriendsActivity f=friendsTab();
		// all (the server's hints order, as the setting says), online
		assertEquals(List.of("Boris Lind", "Clara Moss", "Daniel Reed", "Eva Stone", "Felix Hart"), rows(lists(f).get(0)));
		assertEquals(List.of("Boris Lind", "Eva Stone"), rows(lists(f).get(1)));
		tap(lists(f).get(1), 1);
		assertEquals(5, started().getIntExtra("wall_id", 0));

		// pull down: a renamed friend and a removed one reach the list and the cache
		TestEnv.server().state.user(3).put("first_name", "Klara");
		new APIRequest("friends.delete").param("uid", 6).execSync();
		pull(lists(f).get(0));
		TestEnv.idleUntil(() -> rows(lists(f).get(0)).size()==4);
		assertEquals("Klara Moss", rows(lists(f).get(0)).get(1));
		List<String> cached=new ArrayList<String>();
		for(UserProfile p:FriendsCache.get(f))
			cached.add(p.fullName);
		assertEquals(List.of("Boris Lind", "Klara Moss", "Daniel Reed", "Eva Stone"), cached);

		// someone's friends (no requests page) and the mutual ones
		FriendsActivity o=open(new Intent().putExtra("uid", 3));
		TestEnv.idleUntil(() -> rows(lists(o).get(0)).size()==3);
		assertEquals(List.of("Anna Berg", "Boris Lind", "Daniel Reed"), rows(lists(o).get(0)));
		assertEquals(2, lists(o).size());
		FriendsActivity mu=open(new Intent().putExtra("uid", 3).putExtra("mutual", true));
		TestEnv.idleUntil(() -> rows(lists(mu).get(0)).size()==2);
		assertEquals(List.of("Boris Lind", "Daniel Reed"), rows(lists(mu).get(0)));
	}
}
