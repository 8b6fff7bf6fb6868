package com.syvitix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/**
 * Tests' access to the stub API server: server() starts it once per test class (fresh data) and
 * points the app's "api_host" setting at it; signIn(uid) stores a session as a sign-in does.
 */
public class TestEnv {
	private static ApiServer server;
	private static String owner;

	public static ApiServer server(){
		// The caller's class: a new test class gets a new server with fresh data.
		String caller=null;
		for(StackTraceElement e:new Throwable().getStackTrace())
			if(!e.getClassName().equals(TestEnv.class.getName())){
				caller=e.getClassName().replaceAll("\\$.*", "");
				break;
			}
		if(server==null || !caller.equals(owner)){
			if(server!=null)
				server.stop();
			try{
				server=ApiServer.start(0);
			}catch(Exception x){
				throw new RuntimeException(x);
			}
			owner=caller;
		}
		RuntimeEnvironment.getApplication().getSharedPreferences((String)null, 0).edit().putString("api_host", server.base()).commit();
		// Robolectric's ActivityThread has no system context, which SDK 35 reads to tell SDK
		// sandbox activities when an ActivityGroup (MainActivity) starts its tabs: that feature
		// is off, as on a device without the SDK sandbox.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, flag) -> false));
		return server;
	}

	public static void signIn(int uid){
		String token=server().tokenFor(uid);
		RuntimeEnvironment.getApplication().getSharedPreferences((String)null, 0).edit()
			.putString("sid", token).putInt("uid", uid).putString("secret", "").commit();
		Global.accessToken=token;
		Global.uid=uid;
		Global.inited=true;
	}

	/** The app's static state as a new process has it (nobody signed in yet in this process). */
	public static void coldStart(){
		Global.inited=false;
		Global.uid=0;
		Global.accessToken=null;
		Global.friends=null;
		Global.friendHints=null;
		ReflectionHelpers.setStaticField(MainActivity.class, "inited", false);
		ReflectionHelpers.setStaticField(MainActivity.class, "firstRun", true);
		NetworkStateReceiver.userInfoUpdated=false;
		LongPollService.numNewMessages=LongPollService.numFriendRequests=LongPollService.numNotifications=0;
		MenuListView.counters.clear();
		Global.openChats.clear();
		DialogsActivity.dialogs.clear();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** MainActivity launched from the home screen (extras for the launch intent, may be null). */
	public static ActivityController<MainActivity> launch(Intent extras){
		Intent i=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.syvitix.android");
		if(extras!=null)
			i.putExtras(extras);
		ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class, i).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** Creates the app's services that were started, as Android would (Robolectric only records the intents). */
	public static List<ServiceController<? extends Service>> startServices(){
		List<ServiceController<? extends Service>> r=new ArrayList<ServiceController<? extends Service>>();
		for(Intent i;(i=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())!=null;){
			if(i.getComponent()==null)
				continue;
			try{
				r.add(Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1));
			}catch(ClassNotFoundException x){
				throw new RuntimeException(x);
			}
		}
		return r;
	}

	/** The views of that class in the tree, depth first. */
	public static <T> List<T> findAll(View v, Class<T> cls){
		List<T> r=new ArrayList<T>();
		if(cls.isInstance(v))
			r.add(cls.cast(v));
		for(int i=0;v instanceof ViewGroup && i<((ViewGroup)v).getChildCount();i++)
			r.addAll(findAll(((ViewGroup)v).getChildAt(i), cls));
		return r;
	}

	/** The first view of that class in the tree, null for none. */
	public static <T> T find(View v, Class<T> cls){
		List<T> r=findAll(v, cls);
		return r.isEmpty() ? null : r.get(0);
	}

	/** The texts of the TextViews in the tree, each followed by a new line. */
	public static String texts(View v){
		String r="";
		for(TextView t:findAll(v, TextView.class))
			r+=t.getText()+"\n";
		return r;
	}

	/** The next activity the app started (Robolectric records them), null for none. */
	public static Intent nextStarted(){
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The count badge of a tab of the main screen's tab bar, null for none. */
	public static String badge(MainActivity main, int tab){
		ExtendedTabBar tabbar=find(main.getWindow().getDecorView(), ExtendedTabBar.class);
		return ReflectionHelpers.getField(((List<?>)ReflectionHelpers.getField(tabbar, "tabs")).get(tab), "badge");
	}

	/** A horizontal swipe across v at y 100, as a finger does it, then a second of the main looper. */
	public static void swipe(View v, float from, float to){
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for(int i=1;i<=10;i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t+i*10, MotionEvent.ACTION_MOVE, from+(to-from)*i/10, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t+110, MotionEvent.ACTION_UP, to, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Makes System.exit count exit down and throw instead of ending the JVM; gives the security manager to put back. */
	public static SecurityManager trapExit(final CountDownLatch exit){
		SecurityManager sm=System.getSecurityManager();
		System.setSecurityManager(new SecurityManager(){
			public void checkPermission(Permission p){}
			public void checkExit(int status){
				exit.countDown();
				throw new SecurityException("exit");
			}
		});
		return sm;
	}

	/** Runs the main looper until cond holds (background requests post their callbacks there). */
	public static void idleUntil(java.util.concurrent.Callable<Boolean> cond){
		long end=System.currentTimeMillis()+10000;
		try{
			while(!cond.call()){
				if(System.currentTimeMillis()>end)
					throw new AssertionError("timed out");
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}catch(RuntimeException|Error x){
			throw x;
		}catch(Exception x){
			throw new RuntimeException(x);
		}
	}
}
