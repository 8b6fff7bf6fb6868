package com.syvitix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start (README: mvn -B test -Dtest=Start; -Dstart.tablet=true for the tablet layout): the
 * host's part only. It starts the stub API server, points the app at it, launches the launcher
 * activity as Android would, signs in through the sign-in screen with a seed account, then prints
 * the visible texts of the main screen and saves a picture of it (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w360dp-h640dp-port")
public class Start {

	@Test
	public void start() throws Exception {
		TestEnv.server();
		// The native graphics look up their JNI classes on first use; first used by the app's picture
		// workers, that aborted the process at times ("JniConstants: Class not found: java/nio/..."),
		// so the main thread uses them first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		boolean tablet=Boolean.getBoolean("start.tablet");
		if(tablet){
			// A large screen with "Tablet interface" (Settings, Advanced) on: the app's process
			// starts again and reads the setting.
			RuntimeEnvironment.setQualifiers("w960dp-h600dp-large-land");
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("forceTabletUI", true).commit();
			RuntimeEnvironment.getApplication().onCreate();
		}
		Intent launch=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.syvitix.android");
		Activity launched=Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Tablets: MainActivity hands over to TabletMainActivity, which asks for the sign-in.
		final Activity main=launched.isFinishing() ? Robolectric.buildActivity(TabletMainActivity.class, shadowOf(launched).getNextStartedActivity()).setup().get() : launched;
		ShadowActivity host=shadowOf(main);
		ShadowActivity.IntentForResult auth=host.getNextStartedActivityForResult();
		final Activity signIn=Robolectric.buildActivity(AuthActivity.class, auth.intent).setup().get();
		((EditText)signIn.findViewById(R.id.auth_login)).setText("anna@example.com");
		((EditText)signIn.findViewById(R.id.auth_pass)).setText("anna-pass");
		signIn.findViewById(R.id.auth_btn).performClick();
		TestEnv.idleUntil(() -> signIn.isFinishing());
		host.receiveResult(auth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		TestEnv.startServices();
		final View screen=main.getWindow().getDecorView();
		TestEnv.idleUntil(() -> main.getSharedPreferences((String)null, 0).contains("username") && !TestEnv.findAll(screen, NewsItemView.class).isEmpty());
		// the pictures come from the server a moment later
		long end=System.currentTimeMillis()+3000;
		TestEnv.idleUntil(() -> System.currentTimeMillis()>end);

		System.out.println("== The main screen ==");
		printTexts(screen);
		File out=new File("target", tablet ? "start-tablet.png" : "start.png");
		Bitmap bitmap=Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		out.getParentFile().mkdirs();
		try(OutputStream os=new FileOutputStream(out)){
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("== Saved "+out.getAbsolutePath()+" ("+screen.getWidth()+"x"+screen.getHeight()+") ==");
	}

	static void printTexts(View v){
		if(!v.isShown())
			return;
		if(v instanceof TextView && ((TextView)v).getText().toString().trim().length()>0)
			System.out.println(((TextView)v).getText().toString().trim());
		for(int i=0;v instanceof ViewGroup && i<((ViewGroup)v).getChildCount();i++)
			printTexts(((ViewGroup)v).getChildAt(i));
	}
}
