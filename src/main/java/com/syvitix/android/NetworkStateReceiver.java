package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.syvitix.android.api.FriendsGet;
import com.syvitix.android.api.GetWallInfo;
import com.syvitix.android.cache.FriendsCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Follows the network (android.net.conn.CONNECTIVITY_CHANGE): whether there is one, and whether
 * big images are off on this one (a mobile network with the "bigImagesMobile" setting off, or
 * EDGE/GPRS), as MainActivity works it out at its start.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	public static boolean isConnected=true;
	public static boolean disableBigImages=false;
	public static boolean userInfoUpdated=false;

	public static boolean isConnected(){
		return isConnected;
	}

	@Override
	public void onReceive(Context context, Intent intent){
		NetworkInfo info=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		isConnected=info!=null && info.isConnected();
		disableBigImages=false;
		if(info!=null && info.getTypeName()!=null && info.getTypeName().startsWith("mobile")){
			String type=info.getSubtypeName();
			if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bigImagesMobile", true) || "EDGE".equalsIgnoreCase(type) || "GPRS".equalsIgnoreCase(type))
				disableBigImages=true;
		}
		Log.i("vk", "network: connected="+isConnected+", big images off="+disableBigImages);
		if(isConnected && !userInfoUpdated)
			updateInfo(context);
	}

	/**
	 * Starts the long poll (sign-in and restore on phones and tablets pass here) and fetches the
	 * signed-in user's profile into the prefs that MainActivity.checkUserInfo fills, then shows
	 * it in the left menu, and the friend list (see loadFriends). Failures are ignored.
	 */
	public static void updateInfo(Context context){
		if(!isConnected || Global.uid==0)
			return;
		context.startService(new Intent(context, LongPollService.class));
		userInfoUpdated=true;
		final SharedPreferences prefs=context.getApplicationContext().getSharedPreferences((String)null, 0);
		new GetWallInfo(Global.uid).setCallback(new GetWallInfo.Callback(){
			public void success(String[] name, String photo, String subtext1, String subtext2, boolean online, boolean canWrite, boolean isAdmin, Photo[] photos, int[] counters, HashMap<String, String> info){
				String sphotos="";
				for(Photo p:photos)
					sphotos+=";"+p.id+"|"+p.serializeImages();
				String ctrs="";
				for(int c:counters)
					ctrs+="|"+c;
				String uinfo="";
				for(String k:info.keySet())
					uinfo+="<>"+k+"|"+info.get(k).replace("<>", "< >");
				prefs.edit().putString("username", name[0]).putString("username1", name[1]).putString("username2", name[2]).putString("userphoto", photo).putString("userphotos", sphotos.length()>0 ? sphotos.substring(1) : "").putString("usercounters", ctrs.substring(1)).putString("userinfo", uinfo.length()>0 ? uinfo.substring(2) : "").putString("useruniversity", subtext1).putString("usercity", subtext2).commit();
				if(MenuListView.lastInstance!=null)
					MenuListView.lastInstance.updateUserInfo();
			}
			public void fail(int ecode, String emsg){}
		}).exec(context);
		loadFriends(context.getApplicationContext());
	}

	/**
	 * The own friend list that FriendsActivity, the menu and the long poll read: Global.friends
	 * sorted as the setting says, friendHints in the server's hints order, realFriendCount, and
	 * FriendsCache with the birthdays; an open friend list hears FRIEND_LIST_CHANGED.
	 */
	private static void loadFriends(final Context context){
		new FriendsGet(0, false).setCallback(new FriendsGet.Callback(){
			public void success(UserProfile[] list){
				Global.friendHints=new int[list.length];
				for(int i=0;i<list.length;i++)
					Global.friendHints[i]=list[i].uid;
				Global.friends=new Vector<UserProfile>(Arrays.asList(list));
				Global.realFriendCount=list.length;
				Global.sortFriendList();
				FriendsCache.replace(list, context);
				context.sendBroadcast(new Intent(FriendsActivity.ACTION_FRIEND_LIST_CHANGED), "su.ynd.vk2.permission.ACCESS_DATA");
			}
			public void fail(int ecode, String emsg){}
		}).param("order", "hints").exec(context);
	}
}
