package com.syvitix.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvitix.android.*;
import com.syvitix.android.media.rtmp.RTMPClient;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/**
 * A call from a profile and an incoming one, the app on one side (anna, uid 1) and
 * boris (uid 2) on the other through the stub server's calls and a media leg of his own.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	Application app=RuntimeEnvironment.getApplication();
	ApiServer server;
	SecurityManager sm;
	/** The app ends its process when a call ends: that exit is caught here. */
	CountDownLatch exit=new CountDownLatch(1);
	/** The commands boris's leg gets: {name, args}. */
	LinkedBlockingQueue<Object[]> commands=new LinkedBlockingQueue<Object[]>();
	RTMPClient boris;

	@Before
	public void setUp(){
		server=TestEnv.server();
		TestEnv.signIn(1);
		sm=TestEnv.trapExit(exit);
	}

	@After
	public void tearDown(){
		if(boris!=null)
			boris.disconnect();
		System.setSecurityManager(sm);
	}

	Object borisCalls(String method, Object... kv) throws Exception{
		Map<String, String> p=new java.util.HashMap<String, String>();
		for(int i=0;i<kv.length;i+=2)
			p.put((String)kv[i], String.valueOf(kv[i+1]));
		return server.call(method, p, 2);
	}

	/** Boris's media leg on the server a voip call named, with his key. */
	void borisLeg(String host, String key) throws Exception{
		boris=new RTMPClient();
		boris.setRPCListener(new RTMPClient.RPCListener(){
			public void onCommand(String name, Object[] args){
				commands.add(new Object[]{name, args});
			}
			public void onConnectionSuddenlyClosed(){}
			public void onInVideoStarted(){}
		});
		boris.connect(host, "u2", key);
	}

	int createStream() throws Exception{
		return ((Double)boris.invoke("createStream", 0, 3, new Object[]{null})[1]).intValue();
	}

	static String state(CallActivity a){
		return ((TextView)a.findViewById(R.id.call_state)).getText().toString();
	}

	@Test
	public void callFromAProfileRingsTheOtherSideAndEndsOnBoth() throws Exception{
		// the app starts on a device with a camera
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		app.onCreate();
		WallActivity wall=ProfileTest.wall(2);
		assertTrue(wall.findViewById(R.id.profile_call).isShown());
		wall.findViewById(R.id.profile_call).performClick();
		Intent intent=shadowOf(app).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("uid", 0));
		CallActivity a=Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		assertEquals("Boris Lind", ((TextView)a.findViewById(R.id.call_user_name)).getText().toString());
		for(String control:new String[]{"btnCam", "btnSwitchCam", "previewWrap"})
			assertTrue(control, ((View)ReflectionHelpers.getField(a, control)).isShown());

		// boris's long poll rings
		JSONObject lp=(JSONObject)borisCalls("messages.getLongPollServer");
		JSONArray ring;
		try(InputStream in=new URL("http://"+lp.getString("server")+"?act=a_check&key="+lp.getString("key")+"&ts="+lp.getInt("ts")+"&wait=10").openStream()){
			ring=new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("updates").getJSONArray(0);
		}
		assertEquals(70, ring.getInt(0));
		assertEquals(1, ring.getInt(2));
		TestEnv.idleUntil(() -> a.getString(R.string.call_state_waiting_reply).equals(state(a)));

		// he answers: his leg plays anna's stream, which brings her commands
		JSONObject reply=(JSONObject)borisCalls("voip.reply", "call_id", ring.getInt(1), "from_id", 1);
		borisLeg(reply.getString("server"), reply.getString("params"));
		boris.play(reply.getString("down_stream"), createStream());
		createStream();
		Object[] c=commands.poll(15, TimeUnit.SECONDS);
		assertEquals("onRotate", c[0]);
		TestEnv.idleUntil(() -> state(a).matches("0:0\\d"));

		// End: his side hears the hang-up, the app ends
		TestEnv.findAll(a.getWindow().getDecorView(), Button.class).get(0).performClick();
		assertTrue(exit.await(15, TimeUnit.SECONDS));
		JSONArray events=(JSONArray)borisCalls("voip.ping", "call_id", ring.getInt(1));
		assertEquals("hangup", events.getJSONObject(events.length()-1).getString("type"));
	}

	@Test
	public void incomingCallIsAnsweredAndHisCommandsReachTheApp() throws Exception{
		// boris calls, his leg publishing his stream
		JSONObject init=(JSONObject)borisCalls("voip.init");
		borisLeg(init.getString("server"), init.getString("param2"));
		JSONObject call=(JSONObject)borisCalls("voip.start", "uid", 1);
		int id=call.getInt("call_id"), up=createStream();
		boris.publish(call.getString("stream"), up);
		// anna's long poll brings it as a notification that opens the call
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<LongPollService> longPoll=Robolectric.buildService(LongPollService.class).create();
		try{
			TestEnv.idleUntil(() -> shadowOf(nm).getNotification(48329)!=null);
		}finally{
			longPoll.destroy();
		}
		Intent intent=shadowOf(shadowOf(nm).getNotification(48329).contentIntent).getSavedIntent();
		CallActivity a=Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		assertEquals("Boris Lind", ((TextView)a.findViewById(R.id.call_user_name)).getText().toString());
		TestEnv.idleUntil(() -> state(a).matches("0:0\\d"));
		JSONArray events=(JSONArray)borisCalls("voip.ping", "call_id", id);
		assertTrue(events.toString(), events.toString().matches(".*received.*reply.*"));

		// his onRotate reaches her side once she plays his stream
		TestEnv.idleUntil(() -> {
			boris.send("onRotate", up, 90);
			return (Integer)ReflectionHelpers.getField(a, "incomingOrientation")==90;
		});
		// her connection drops: she connects again, with what the answer gave, and plays his stream again
		((Socket)ReflectionHelpers.getField(ReflectionHelpers.getField(a, "client"), "socket")).close();
		TestEnv.idleUntil(() -> {
			boris.send("onRotate", up, 270);
			return (Integer)ReflectionHelpers.getField(a, "incomingOrientation")==270;
		});

		// he hangs up: the app says the call has ended, and ends
		borisCalls("voip.hangup", "call_id", id, "from_id", 2, "reason", 1);
		assertTrue(exit.await(20, TimeUnit.SECONDS));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ShowError".equals(i.getAction())
			&& a.getString(R.string.call_hangup).equals(i.getStringExtra("err_text"))));
	}
}
