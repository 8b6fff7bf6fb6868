package com.syvitix.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The push registration, started while the "enableC2DM" setting is on and stopped when it is
 * turned off: the (un)registration intent to the device's push service, which answers the app
 * with a registration broadcast. That service is a host outside this project; where it is
 * missing, as in the tests, the intent reaches no one and the long poll alone brings the news.
 */
public class C2DM {
	private static final String SENDER="push@syvitix.example";

	public static void start(){
		Intent intent=request("com.google.android.c2dm.intent.REGISTER");
		intent.putExtra("sender", SENDER);
		VKApplication.context.startService(intent);
	}

	public static void stop(){
		VKApplication.context.startService(request("com.google.android.c2dm.intent.UNREGISTER"));
	}

	/** The push service's intent, naming this app by a PendingIntent of it. */
	private static Intent request(String action){
		Context c=VKApplication.context;
		Intent intent=new Intent(action);
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(c, 0, new Intent(), 0));
		return intent;
	}
}
