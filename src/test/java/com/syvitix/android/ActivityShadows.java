package com.syvitix.android;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric answers getParent() and ActivityGroup.getCurrentActivity() with what tests set; the
 * app's activity groups (MainActivity, TabletMainActivity) and the screens they host need
 * Android's answers. Registered for every test in robolectric.properties.
 */
public class ActivityShadows {

	/** A screen hosted by a LocalActivityManager has that group as its parent. */
	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected Activity getParent(){
			return ReflectionHelpers.getField(activity, "mParent");
		}
	}

	/** The current activity of a group is the running child of its LocalActivityManager. */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivityGroup {
		@RealObject
		private ActivityGroup group;

		@Implementation
		@Override
		protected Activity getCurrentActivity(){
			return group.getLocalActivityManager().getCurrentActivity();
		}
	}
}
