package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Maps add-on's MapActivity, which is not served by any registry: a plain
 * Activity so that CustomTitleMapActivity compiles and runs. It draws no map.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
