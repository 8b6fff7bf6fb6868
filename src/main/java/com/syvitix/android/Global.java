package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.ui.HighlightDrawable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * State shared by the whole app (the session, the screen, the friend list) and small helpers.
 * VKApplication.onCreate sets the screen fields before any activity starts.
 */
public class Global {
	public static Resources res;
	public static float displayDensity=1;
	public static boolean isTablet, maybeTablet;
	public static Typeface boldFont, regFont;
	public static Context currentContext;

	// The session: "sid", "uid" and "secret" of the unnamed preferences.
	public static int uid;
	public static String accessToken;
	public static String secret;
	public static boolean inited, authOK;
	public static String myName, myPhoto100;
	/** Seconds to add to a server time to get the device's clock. */
	public static int timeDiff;

	public static Vector<UserProfile> friends;
	public static int[] friendHints;
	/** -1 until the friend list has been loaded once. */
	public static int realFriendCount=-1;
	/** Peer ids of the chats that are open on the screen. */
	public static Vector<Integer> openChats=new Vector<Integer>();
	/** Posts that failed to send; UploadErrorActivity posts one again or drops it. */
	public static Vector<ErrPost> errPosts=new Vector<ErrPost>();
	public static Uri prefNotifyRingtone;
	public static boolean supportsVoipVideo;
	/** The running LongPollService, null while it is stopped. */
	public static LongPollService longPoll;

	public interface ErrPost{
		public void post();
	}

	/** dp to pixels, truncated. */
	public static int scale(float dp){
		return (int)(dp*displayDensity);
	}

	/**
	 * Gives every TextView in the tree the app's fonts, bold where the view's text is bold. A null
	 * view is ignored.
	 */
	public static void setFontOnAll(View v){
		if(v==null)
			return;
		if(v instanceof TextView){
			TextView t=(TextView)v;
			boolean bold=t.getTypeface()!=null && t.getTypeface().isBold();
			if(bold && boldFont!=null)
				t.setTypeface(boldFont);
			if(!bold && regFont!=null)
				t.setTypeface(regFont);
		}
		if(v instanceof ViewGroup){
			ViewGroup g=(ViewGroup)v;
			for(int i=0;i<g.getChildCount();i++)
				setFontOnAll(g.getChildAt(i));
		}
	}

	private static boolean sameDay(Calendar a, Calendar b){
		return a.get(Calendar.YEAR)==b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR)==b.get(Calendar.DAY_OF_YEAR);
	}

	private static Calendar cal(long ms){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(ms);
		return c;
	}

	/** The time of day alone for today, else the date and the time. */
	public static String langDate(Resources r, int time){
		Date d=new Date(time*1000L);
		String t=DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
		if(sameDay(cal(time*1000L), cal(System.currentTimeMillis())))
			return t;
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d)+" "+t;
	}

	/** A time given in server seconds, as "5 minutes ago". */
	public static String langDateRelative(int time, Resources r){
		return langDateRelativeNoDiff(time+timeDiff, r);
	}

	/** A time given in device seconds, as "5 minutes ago". */
	public static String langDateRelativeNoDiff(int time, Resources r){
		return DateUtils.getRelativeTimeSpanString(time*1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** The time of day for today, the short date otherwise. */
	public static String langDateShort(int time){
		Date d=new Date(time*1000L);
		if(sameDay(cal(time*1000L), cal(System.currentTimeMillis())))
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
		return DateFormat.getDateInstance(DateFormat.SHORT).format(d);
	}

	public static String langDateDay(int time){
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time*1000L));
	}

	public static String time(int time){
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time*1000L));
	}

	public static String langFileSize(int bytes, Resources r){
		return Formatter.formatShortFileSize(VKApplication.context, bytes);
	}

	/**
	 * The array holds the forms one, few and many, each with a %d for n. English rule: one for 1,
	 * many for every other number.
	 */
	public static String langPlural(int arrayID, int n, Resources r){
		String[] forms=r.getStringArray(arrayID);
		return String.format(forms[n==1 ? 0 : forms.length-1], n);
	}

	/** Emoji are drawn by the system font, so the text is shown as it is. */
	public static CharSequence replaceEmoji(CharSequence s){
		return s;
	}

	private static final Pattern MENTION=Pattern.compile("\\[(id|club)(\\d+)\\|([^\\]]+)\\]");

	/** "[id1|Name]" and "[club1|Name]" become links to the profile (a group's id is negative). */
	public static String replaceMentions(String s){
		Matcher m=MENTION.matcher(s);
		StringBuffer sb=new StringBuffer();
		while(m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"vkontakte://profile/"+("club".equals(m.group(1)) ? "-" : "")+m.group(2)+"\">"+m.group(3)+"</a>"));
		m.appendTail(sb);
		return sb.toString();
	}

	/** HTML (entities, line breaks) as plain text. */
	public static String replaceHTML(String s){
		return Html.fromHtml(s.replace("\n", "<br/>")).toString();
	}

	/** A map image of w×h points around the place; twice the pixels on dense screens. */
	public static String getStaticMapURL(double lat, double lon, int w, int h){
		int s=displayDensity>1 ? 2 : 1;
		return "https://maps.googleapis.com/maps/api/staticmap?center="+lat+","+lon+"&zoom=15&size="+w+"x"+h+"&scale="+s+"&markers="+lat+","+lon+"&sensor=false";
	}

	/** 0 offline, 1 online. */
	public static int getUserOnlineStatus(JSONObject user){
		return user.optInt("online");
	}

	public static Bitmap getResBitmap(Resources r, int id){
		return BitmapFactory.decodeResource(r, id);
	}

	public static boolean hasSysFeature(PackageManager pm, String feature){
		return pm.hasSystemFeature(feature);
	}

	public static boolean isHardwareAccelerated(View v){
		return v.isHardwareAccelerated();
	}

	public static boolean isPressedOrSelected(int[] state){
		if(state==null)
			return false;
		for(int s:state)
			if(s==android.R.attr.state_pressed || s==android.R.attr.state_selected)
				return true;
		return false;
	}

	/** Keeps the tapped view highlighted until its owner's deselect(). */
	public static void setViewSel(View v){
		Drawable bg=v.getBackground();
		if(bg instanceof HighlightDrawable)
			((HighlightDrawable)bg).setSel(true);
		v.setSelected(true);
	}

	/** Releases the images that the list's rows show; they are loaded again when it is shown. */
	public static void removeImages(View v){
		if(v instanceof ImageView)
			((ImageView)v).setImageDrawable(null);
		if(v instanceof ViewGroup){
			ViewGroup g=(ViewGroup)v;
			for(int i=0;i<g.getChildCount();i++)
				removeImages(g.getChildAt(i));
		}
	}

	/**
	 * Sorts Global.friends in the order of the "friendsOrder" setting, the one that
	 * MainActivity.friendListSort holds: "hints" (friendHints), "lastname", or first name; an open
	 * friend list hears FRIEND_LIST_CHANGED.
	 */
	public static void sortFriendList(){
		if(friends==null)
			return;
		String fs=PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getString("friendsOrder", "hints");
		Comparator<UserProfile> cmp;
		if(fs.equals("hints")){
			final int[] hints=friendHints==null ? new int[0] : friendHints;
			cmp=new Comparator<UserProfile>(){
				int pos(int uid){
					for(int i=0;i<hints.length;i++)
						if(hints[i]==uid)
							return i;
					return hints.length;
				}
				public int compare(UserProfile a, UserProfile b){
					return pos(a.uid)-pos(b.uid);
				}
			};
		}else{
			final boolean last=fs.equals("lastname");
			cmp=new Comparator<UserProfile>(){
				String key(UserProfile p){
					return (last ? p.lastName+" "+p.firstName : p.firstName+" "+p.lastName).toLowerCase();
				}
				public int compare(UserProfile a, UserProfile b){
					return key(a).compareTo(key(b));
				}
			};
		}
		synchronized(friends){
			Collections.sort(friends, cmp);
		}
		VKApplication.context.sendBroadcast(new Intent(FriendsActivity.ACTION_FRIEND_LIST_CHANGED), "su.ynd.vk2.permission.ACCESS_DATA");
	}

	public static void logStats(String event){
		Log.i("vk", "stats: "+event);
	}
}
