package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.syvitix.android.cache.FriendsCache;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The daily alarm that MainActivity sets for local midnight while "notifyBDays" is on: reminds of
 * the cached friends whose birthday is today or tomorrow, with the age they turn when the year is
 * known. A tap opens the wall of a single friend, else the list of them.
 */
public class BirthdayBroadcastReceiver extends BroadcastReceiver {
	private static final int NOTIFICATION_ID=20;

	@Override
	public void onReceive(Context context, Intent intent){
		ArrayList<UserProfile> list=FriendsCache.getBirthdays(context, 2);
		if(list.isEmpty()){
			MenuListView.reminderIntent=null;
			return;
		}
		Resources res=context.getResources();
		Calendar today=Calendar.getInstance(), tomorrow=Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<String> todays=new ArrayList<String>(), tomorrows=new ArrayList<String>();
		String single=null;
		for(UserProfile p:list){
			// bdate is "day.month.year", the year 0 when unknown
			String[] d=p.bdate.split("\\.");
			Calendar day=Integer.parseInt(d[0])==today.get(Calendar.DAY_OF_MONTH) && Integer.parseInt(d[1])==today.get(Calendar.MONTH)+1 ? today : tomorrow;
			String age=Integer.parseInt(d[2])>0 ? " ("+Global.langPlural(R.array.birthday_age, day.get(Calendar.YEAR)-Integer.parseInt(d[2]), res)+")" : "";
			(day==today ? todays : tomorrows).add(p.fullName+age);
			// university holds the name as "birthday of" takes it (name_r)
			single=(p.university!=null && p.university.length()>0 ? p.university : p.fullName)+age;
		}
		String text;
		if(list.size()==1 && todays.size()==1){
			text=res.getString(R.string.birthday_today, single);
		}else{
			text=todays.isEmpty() ? "" : res.getString(R.string.birthday_today_short, TextUtils.join(", ", todays));
			if(!tomorrows.isEmpty())
				text+=(text.length()>0 ? ". " : "")+res.getString(R.string.birthday_tomorrow, TextUtils.join(", ", tomorrows));
		}
		// The left menu's reminder row opens the same screen inside the app, so it names the activity.
		Intent open=list.size()==1 ? new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://profile/"+list.get(0).uid), context, WallActivity.class)
			: new Intent(context, UserListActivity.class).putExtra("type", UserListActivity.TYPE_PREDEFINED).putExtra("users", list).putExtra("title", res.getString(R.string.birthdays_title));
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MenuListView.reminderIntent=open;
		Notification n=new Notification(R.drawable.ic_stat_notify_birthday, text, System.currentTimeMillis());
		n.setLatestEventInfo(context, res.getString(R.string.birthdays_title), text, PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, LongPollService.alert(context, n));
	}
}
