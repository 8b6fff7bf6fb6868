package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syvitix.android.cache.DialogsCache;
import com.syvitix.android.cache.FriendsCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the long-poll connection to the message server while it runs (NetworkStateReceiver's
 * updateInfo starts it once there is a session, exitApp stops it) and turns the updates into what
 * the screens listen for: the broadcasts, sent with the permission their receivers require, the
 * counters (on the tab badges and in the left menu too), the dialogs cache and the new-message
 * notification (id 10).
 *
 * messages.getLongPollServer gives {key, server, ts}; then GET http://<server>?act=a_check&key=
 * &ts=&wait=25 answers {ts, updates} once there is news, or {failed} when the key is no longer
 * good. Updates: [4, mid, flags (1 unread, 2 out), peer, date, subject, text, {from, attach<n>_type,
 * fwd, geo}] a new message; [3, mid, flags, peer] flags reset (1: read); [8|9, -uid, 0] a friend
 * online/offline; [51, chat_id, 0] a chat changed; [70, call_id, from_id] an incoming call;
 * [80] the counters changed.
 */
public class LongPollService extends Service {
	private static final String PERMISSION="su.ynd.vk2.permission.ACCESS_DATA";
	private static final List<String> ATTACH_TYPES=Arrays.asList("photo", "audio", "video", "doc", "fwd", "geo", "wall");
	public static int numNewMessages, numFriendRequests, numNotifications;
	public static boolean needFinishAllActivities, needReloadDialogs;
	/** The peer of the new messages while they all come from one (DialogsActivity keeps it). */
	public static UserProfile lastMessageProfile;
	/** Messages held in memory per peer; a new message is added to its peer's list, if there is one. */
	public static HashMap<Integer, Vector<Message>> cachedDialogs=new HashMap<Integer, Vector<Message>>();
	public static HashMap<Integer, Boolean> dialogsMoreAvailable=new HashMap<Integer, Boolean>();

	private volatile boolean running;
	private volatile HttpURLConnection conn;

	@Override
	public void onCreate(){
		super.onCreate();
		Global.longPoll=this;
		running=true;
		new Thread(new Runnable(){
			public void run(){
				loop();
			}
		}).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		running=false;
		if(Global.longPoll==this)
			Global.longPoll=null;
		HttpURLConnection c=conn;
		if(c!=null)
			c.disconnect();
	}

	/** Re-reads the counters (getCounters) and hands them on. */
	public void updateCounters(){
		new APIRequest("getCounters").handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				JSONObject c=o.optJSONObject("response");
				if(c==null)
					c=new JSONObject();
				numNotifications=c.optInt("notifications");
				MenuListView.counters.put("groups", c.optInt("groups"));
				if(c.optInt("friends")!=numFriendRequests){
					numFriendRequests=c.optInt("friends");
					sendBroadcast(new Intent(FriendsActivity.ACTION_FRIEND_REQUESTS_CHANGED), PERMISSION);
				}
				setNumUnread(c.optInt("messages"));
			}
		}).exec();
	}

	public void setNumUnread(int n){
		numNewMessages=n;
		if(n==0)
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(10);
		showCounters();
	}

	/** The counters on the tab badges (news 0, messages 1, friends 4) and in the left menu; any thread. */
	private static void showCounters(){
		MainActivity main=MainActivity.lastInstance;
		if(main!=null){
			main.setTabBadge(0, numNotifications);
			main.setTabBadge(1, numNewMessages);
			main.setTabBadge(4, numFriendRequests);
		}
		MenuListView.counters.put("notifications", numNotifications);
		MenuListView.counters.put("messages", numNewMessages);
		MenuListView.counters.put("friends", numFriendRequests);
		if(MenuListView.lastInstance!=null)
			MenuListView.lastInstance.updateList();
	}

	private void loop(){
		String server=null, key=null;
		int ts=0;
		while(running){
			try{
				if(server==null){
					JSONObject r=api(new APIRequest("messages.getLongPollServer")).getJSONObject("response");
					server=r.getString("server");
					key=r.getString("key");
					ts=r.getInt("ts");
					// the updates before this connection (since the cached list, or a lost
					// connection) are gone: the dialogs reload
					needReloadDialogs=true;
					sendBroadcast(new Intent("com.syvitix.android.REFRESH_DIALOGS"), PERMISSION);
					updateCounters();
				}
				JSONObject o=new JSONObject(get("http://"+server+"?act=a_check&key="+key+"&ts="+ts+"&wait=25&mode=2"));
				if(o.has("failed")){
					server=null;
					continue;
				}
				ts=o.getInt("ts");
				JSONArray updates=o.getJSONArray("updates");
				for(int i=0;i<updates.length();i++)
					process(updates.getJSONArray(i));
			}catch(Exception x){
				if(!running)
					break;
				Log.w("vk", x);
				server=null;
				try{
					Thread.sleep(5000);
				}catch(Exception e){}
			}
		}
	}

	private void process(JSONArray u) throws JSONException {
		switch(u.getInt(0)){
		case 4:
			newMessage(u);
			break;
		case 3:
			if((u.getInt(2)&1)!=0)
				messageRead(u.getInt(1), u.getInt(3));
			break;
		case 8:
		case 9:
			if(Global.friends!=null){
				for(UserProfile p:Global.friends){
					if(p.uid==-u.getInt(1)){
						p.online=u.getInt(0)==8 ? 1 : 0;
						sendBroadcast(new Intent(FriendsActivity.ACTION_FRIEND_LIST_CHANGED), PERMISSION);
					}
				}
			}
			break;
		case 51:
			needReloadDialogs=true;
			sendBroadcast(new Intent("com.syvitix.android.REFRESH_DIALOGS"), PERMISSION);
			break;
		case 70:
			incomingCall(u.getInt(1), u.getInt(2));
			break;
		case 80:
			updateCounters();
			break;
		}
	}

	private void newMessage(JSONArray u) throws JSONException {
		int peer=u.getInt(3), flags=u.getInt(2);
		JSONObject extra=u.optJSONObject(7);
		Message msg=new Message();
		msg.id=u.getInt(1);
		msg.out=(flags&2)!=0;
		msg.readState=(flags&1)==0;
		msg.time=u.getInt(4)+Global.timeDiff;
		msg.setText(u.getString(6));
		msg.sender=msg.out ? Global.uid : peer>2000000000 && extra!=null ? extra.optInt("from") : peer;
		if(extra!=null){
			for(Iterator<String> it=extra.keys();it.hasNext();){
				String k=it.next();
				if(k.endsWith("_type") && ATTACH_TYPES.indexOf(extra.getString(k))>=0)
					msg.attachCount[ATTACH_TYPES.indexOf(extra.getString(k))]++;
			}
			if(extra.has("fwd"))
				msg.attachCount[4]=extra.getString("fwd").split(",").length;
			if(extra.has("geo"))
				msg.attachCount[5]=1;
		}
		if(!DialogsCache.update(this, peer, msg.text, msg.readState))
			needReloadDialogs=true;
		Vector<Message> history=cachedDialogs.get(peer);
		if(history!=null)
			history.add(msg);
		Intent intent=new Intent("com.syvitix.android.NEW_MESSAGE");
		intent.putExtra("peer_id", peer);
		intent.putExtra("message", msg);
		intent.putExtra("is_out", msg.out);
		UserProfile sender=msg.out ? null : profile(msg.sender);
		if(peer>2000000000)
			intent.putExtra("sender_photo", msg.out ? getSharedPreferences((String)null, 0).getString("userphoto", "") : sender!=null ? sender.photo : null);
		if(!msg.out && !msg.readState){
			numNewMessages++;
			showCounters();
			if(!Global.openChats.contains(peer))
				notifyMessage(peer, msg, sender);
		}
		sendBroadcast(intent, PERMISSION);
	}

	private void messageRead(int mid, int peer){
		if(!DialogsCache.update(this, peer, null, true))
			needReloadDialogs=true;
		Vector<Message> history=cachedDialogs.get(peer);
		if(history!=null){
			synchronized(history){
				for(Message m:history)
					if(m.id==mid)
						m.readState=true;
			}
		}
		Intent intent=new Intent("com.syvitix.android.MESSAGE_RSTATE_CHANGED");
		intent.putExtra("peer_id", peer);
		intent.putExtra("msg_id", mid);
		intent.putExtra("read_state", true);
		sendBroadcast(intent, PERMISSION);
	}

	/** The sender's name in the title while the new messages come from one peer; a tap opens the messages. */
	private void notifyMessage(int peer, Message msg, UserProfile sender){
		boolean onePeer=numNewMessages==1 || lastMessageProfile!=null && lastMessageProfile.uid==peer;
		String title=onePeer && sender!=null ? sender.fullName : getString(R.string.app_name);
		String text=numNewMessages==1 ? msg.text : Global.langPlural(R.array.num_new_messages, numNewMessages, getResources());
		Notification n=new Notification(R.drawable.ic_stat_notify, sender!=null ? sender.fullName+": "+msg.text : msg.text, System.currentTimeMillis());
		// Tablets open their messages section (MainActivity would hand over without the extras).
		Intent intent=Global.isTablet ? new Intent(this, TabletMainActivity.class).putExtra("tab", "messages").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.putExtra("messages", true);
		n.setLatestEventInfo(this, title, text, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		n.number=numNewMessages;
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(10, alert(this, n));
	}

	/** A tap on the notification answers the call in CallActivity; a call answered replaces it there. */
	private void incomingCall(int callID, int fromID){
		UserProfile p=profile(fromID);
		String name=p!=null ? p.fullName : "";
		Intent intent=new Intent(this, CallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from_id", fromID);
		intent.putExtra("call_id", callID);
		intent.putExtra("user_name", name);
		intent.putExtra("user_photo", p!=null ? p.photo : null);
		Notification n=new Notification(android.R.drawable.stat_sys_phone_call, getString(R.string.call_from, name), System.currentTimeMillis());
		n.setLatestEventInfo(this, getString(R.string.call_from, name), getString(R.string.call_reply), PendingIntent.getActivity(this, callID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(48329, alert(this, n));
	}

	/** Sound, vibration and light as the settings say (also for the birthday reminder). */
	static Notification alert(Context context, Notification n){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		n.flags|=Notification.FLAG_AUTO_CANCEL;
		if(prefs.getBoolean("notifySound", true))
			n.sound=Global.prefNotifyRingtone!=null ? Global.prefNotifyRingtone : Settings.System.DEFAULT_NOTIFICATION_URI;
		if(prefs.getBoolean("notifyVibrate", true))
			n.defaults|=Notification.DEFAULT_VIBRATE;
		if(prefs.getBoolean("notifyLED", true)){
			n.defaults|=Notification.DEFAULT_LIGHTS;
			n.flags|=Notification.FLAG_SHOW_LIGHTS;
		}
		return n;
	}

	/** A friend from the cache, else the profile from the API; null when neither has it. */
	private UserProfile profile(int uid){
		UserProfile p=FriendsCache.getOneUser(this, uid);
		if(p!=null)
			return p;
		String field=Global.displayDensity>1.0 ? "photo_medium_rec" : "photo_rec";
		try{
			JSONObject u=api(new APIRequest("getProfiles").param("uids", uid).param("fields", field)).getJSONArray("response").getJSONObject(0);
			p=new UserProfile();
			p.uid=uid;
			p.firstName=u.getString("first_name");
			p.lastName=u.getString("last_name");
			p.fullName=p.firstName+" "+p.lastName;
			p.photo=u.optString(field);
		}catch(Exception x){
			Log.w("vk", x);
		}
		return p;
	}

	/** The answer of a request made on this thread; an invalid session (error 5) ends the service. */
	private JSONObject api(APIRequest req) throws IOException {
		final Object[] r={null};
		req.handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				r[0]=o;
			}
			public void fail(int ecode, String emsg){
				r[0]=new APIRequest.ErrorResponse(ecode, emsg);
			}
		}).execSync();
		if(r[0] instanceof APIRequest.ErrorResponse){
			APIRequest.ErrorResponse e=(APIRequest.ErrorResponse)r[0];
			if(e.errorCode==5){
				needFinishAllActivities=true;
				running=false;
				stopSelf();
			}
			throw new IOException(req.params.get("method")+": "+e.errorCode+" "+e.errorMessage);
		}
		return (JSONObject)r[0];
	}

	private String get(String url) throws IOException {
		HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
		conn=c;
		try{
			c.setConnectTimeout(20000);
			c.setReadTimeout(40000);
			return new String(APIRequest.readAll(c.getInputStream()), "UTF-8");
		}finally{
			conn=null;
			c.disconnect();
		}
	}
}
