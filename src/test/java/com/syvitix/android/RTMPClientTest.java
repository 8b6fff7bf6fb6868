/*
 * Runs two RTMPClient connections against a local stub RTMP server, each signing in with its own
 * user and key. Commands the server forwards reach the Listener, which puts them on a shared
 * queue; a sudden close counts down a latch. The tests wait on the queue and the latch with
 * timeouts, not on the client's threads. The first test publishes on one leg and plays on the
 * other, then checks that sent commands reach the player in order with their arguments. The second
 * stops the server under a connected leg.
 */
package com.syvitix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.media.rtmp.RTMPClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.RtmpServer;

/** Two legs of a call through the stub RTMP server, as CallActivity drives RTMPClient. */
@RunWith(RobolectricTestRunner.class)
public class RTMPClientTest {
	RtmpServer server;
	LinkedBlockingQueue<Object[]> commands=new LinkedBlockingQueue<>();
	CountDownLatch dropped=new CountDownLatch(1);

	class Listener implements RTMPClient.RPCListener{
		public void onCommand(String methodName, Object[] args){
			commands.add(new Object[]{methodName, args});
		}

		public void onConnectionSuddenlyClosed(){
			dropped.countDown();
		}

		public void onInVideoStarted(){
		}
	}

	@Before
	public void setUp() throws Exception{
		// Port 0 lets the system pick a free port, which port() then reports to connect.
		server=new RtmpServer(0);
		server.allow("u1", "k1");
		server.allow("u2", "k2");
	}

	@After
	public void tearDown(){
		server.stop();
	}

	/**
	 * Leg uid signs in as "u"+uid with key "k"+uid, which matches the pairs allowed in setUp, so
	 * only uids 1 and 2 get in.
	 */
	RTMPClient leg(int uid) throws Exception{
		RTMPClient c=new RTMPClient();
		c.setRPCListener(new Listener());
		c.connect("127.0.0.1:"+server.port(), "u"+uid, "k"+uid);
		return c;
	}

	int createStream(RTMPClient c) throws Exception{
		// The createStream answer carries the stream id as its second element, a Double, which is
		// narrowed to an int here.
		return (int)((Double)c.invoke("createStream", 0, 3, new Object[]{null})[1]).doubleValue();
	}

	@Test
	public void commandOnPublishedStreamReachesPlayer() throws Exception{
		RTMPClient a=leg(1), b=leg(2);
		int up=createStream(a);
		a.publish("call1_1", up);
		b.play("call1_1", createStream(b));
		// The server handles a connection's messages in order: these answers mean publish and
		// play have been handled.
		createStream(a);
		createStream(b);
		a.send("onRotate", up, 90);
		a.send("disableVideo", up);
		Object[] c=commands.poll(5, TimeUnit.SECONDS);
		assertEquals("onRotate", c[0]);
		// The int 90 that was sent reaches the listener as the Double 90.0.
		assertArrayEquals(new Object[]{90.0}, (Object[])c[1]);
		c=commands.poll(5, TimeUnit.SECONDS);
		assertEquals("disableVideo", c[0]);
		// A command sent with no arguments arrives with an empty array, not null.
		assertEquals(0, ((Object[])c[1]).length);
		a.disconnect();
		b.disconnect();
	}

	@Test
	public void serverClosingReportsSuddenClose() throws Exception{
		leg(1);
		server.stop();
		// Stopping the server must reach onConnectionSuddenlyClosed within 5 seconds; the latch
		// opens after one such call.
		assertTrue(dropped.await(5, TimeUnit.SECONDS));
	}
}
