package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J28: set my status. */
@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
	static final int ME=1;

	@Before
	public void setUp(){
		TestEnv.server();
	}

	StatusActivity open(){
		// As WallView starts it for the own profile.
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class);
		intent.putExtra("status", "old");
		intent.putExtra("can_edit", true);
		StatusActivity a=Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
		a.edit.setText("On holiday");
		a.sendBtn.performClick();
		return a;
	}

	@Test
	public void saveSetsStatusAndReturnsIt() throws Exception{
		TestEnv.signIn(ME);
		final StatusActivity a=open();
		TestEnv.idleUntil(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("On holiday", shadowOf(a).getResultIntent().getStringExtra("status"));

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
		Global.accessToken="bad";
		final StatusActivity a=open();
		final Dialog dlg=ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		TestEnv.idleUntil(() -> !dlg.isShowing());
		assertFalse(a.isFinishing());
		assertEquals("On holiday", a.edit.getText().toString());
	}
}
