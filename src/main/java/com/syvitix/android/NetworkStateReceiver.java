package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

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
	}
}
