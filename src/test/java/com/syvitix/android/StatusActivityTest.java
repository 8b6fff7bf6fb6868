/*
 * Tests StatusActivity against the stub API server, opened both from the profile's info panel and
 * directly. open() builds the activity from a given intent, types "On holiday" and presses send.
 * The first test passes the result back to WallActivity and then reads the status from the server
 * with a synchronous APIRequest. The second test uses a token the server refuses, and checks that
 * the screen and its text stay after the error dialog closes.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvitix.android.jobs.ProfileTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Set my status, from my profile. */
@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
	/**
	 * The uid used both for signing in and for asking status.get.
	 */
	static final int ME=1;

	@Before
	public void setUp(){
		TestEnv.server();
	}

	StatusActivity open(Intent intent){
		StatusActivity a=Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
		a.edit.setText("On holiday");
		a.sendBtn.performClick();
		return a;
	}

	@Test
	public void saveSetsStatusAndReturnsIt() throws Exception{
		TestEnv.signIn(ME);
		// my profile's info panel: the status row
		WallActivity wall=ProfileTest.myProfile();
		((ViewGroup)wall.findViewById(R.id.title_buttons_container_right)).getChildAt(0).performClick();
		View row=wall.getWindow().getDecorView().findViewWithTag("status");
		row.performClick();
		IntentForResult r=shadowOf(wall).getNextStartedActivityForResult();
		final StatusActivity a=open(r.intent);
		// The save runs in the background; the activity finishes itself when the server accepts
		// it.
		TestEnv.idleUntil(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Handing the result back to the profile is what updates the row checked next.
		shadowOf(wall).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("On holiday", ((TextView)row.findViewById(R.id.profile_info_text)).getText().toString());

		final JSONObject[] got=new JSONObject[1];
		new APIRequest("status.get").param("uid", ME).handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				got[0]=o;
			}
		}).execSync();
		assertEquals("On holiday", got[0].getJSONObject("response").getString("text"));
	}

	@Test
	public void refusedSaveKeepsScreenAndText(){
		// No signIn here: an access token the server rejects makes the save fail.
		Global.accessToken="bad";
		// as my profile starts it
		final StatusActivity a=open(new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class).putExtra("status", "old").putExtra("can_edit", true));
		final Dialog dlg=ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// The error dialog closes by itself; after that the screen must still be open.
		TestEnv.idleUntil(() -> !dlg.isShowing());
		assertFalse(a.isFinishing());
		assertEquals("On holiday", a.edit.getText().toString());
	}
}
