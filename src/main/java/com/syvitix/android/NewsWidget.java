/*
 * Shows a home-screen widget with one newsfeed post at a time, plus buttons to step through posts,
 * refresh, open the post and write a new one. The provider's state lives in static fields because
 * the system delivers each broadcast to a new receiver object: `views` (the layout last built),
 * `position`, `entries` and a few flags. Taps come back as broadcasts to `onReceive`, which moves
 * `position` or starts a refresh. It then rebuilds the layout through `initViews` or
 * `initInfoViews`, fills it in `fillData` or `showInfo`, and pushes it with `doUpdate`. A refresh
 * fetches posts over the network, replaces the `NewsfeedCache` contents and renders from the
 * result.
 */
package com.syvitix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvitix.android.api.NewsfeedGet;
import com.syvitix.android.cache.NewsfeedCache;

import java.util.ArrayList;
import java.util.Vector;

import org.acra.ErrorReporter;

public class NewsWidget extends AppWidgetProvider {
	/**
	 * These action strings are set on the broadcast intents built in `initViews` and
	 * `initInfoViews` and matched again in `onReceive`. `ACTION_SHOW_ERROR` is also sent by the
	 * refresh failure callback.
	 */
	public static final String ACTION_NEXT_POST="NextPost";
	public static final String ACTION_PREV_POST="PrevPost";
	public static final String ACTION_REFRESH="Refresh";
	public static final String ACTION_OPEN_POST="OpenPost";
	public static final String ACTION_UPDATE="Update";
	public static final String ACTION_INFO_CLICK="InfoClick";
	public static final String ACTION_SHOW_ERROR="ShowError";
	/**
	 * Replaced on every `initViews` or `initInfoViews` call, so it always holds the newest layout.
	 * `doUpdate` pushes whatever it holds, and `loadPhoto`'s callback compares against it.
	 */
	private static RemoteViews views;
	/**
	 * An index into `entries`. It wraps at both ends in `onReceive`, but `fillData` does not clamp
	 * it.
	 */
	private static int position=0;
	/**
	 * While this array is empty, `fillData` reloads it from `NewsfeedCache`.
	 */
	private static NewsEntry[] entries={};
	private static boolean loggedIn=false;
	/**
	 * Set by `showInfo`. A tap on the info text opens the app only while this is true.
	 */
	private static boolean openAppOnInfoClick=false;
	/**
	 * Makes the next `fillData` re-query the cache even when `entries` is non-empty. `fillData`
	 * clears it after the query.
	 */
	private static boolean forceUpdate=false;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		if(views==null) initViews(context);
		if(!Global.inited){
			// A stored `sid` key means a saved session. Its uid, token and secret are copied into
			// `Global`, and the uid is attached to ACRA crash reports. When `Global.inited` is
			// already true, this block is skipped and `loggedIn` keeps its earlier value.
			SharedPreferences prefs=context.getApplicationContext().getSharedPreferences((String)null, Context.MODE_PRIVATE);
			if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
				Global.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			// Resources and display density are stored even when no session is found.
			Global.res=context.getResources();
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			Global.displayDensity=metrics.density;
		}
		if(loggedIn){
			initViews(context);
			fillData(views, context);
		}else{
			initInfoViews(context);
			showInfo(views, R.string.widget_not_logged_in, context, true, true, true);
		}
		// Only the widget ids passed in get this layout, whereas `updateIt` and `refresh` push to
		// every instance.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	/**
	 * Builds the full post layout and wires every click target. The broadcast intents target this
	 * provider, so taps return to `onReceive`.
	 */
	private void initViews(Context context){
		views=new RemoteViews(context.getPackageName(), R.layout.widget_news);
		if(!Global.inited){
			SharedPreferences prefs=context.getApplicationContext().getSharedPreferences((String)null, Context.MODE_PRIVATE);
			if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
				Global.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Global.res=context.getResources();
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			Global.displayDensity=metrics.density;
		}
		Intent intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_NEXT_POST);
		// All intents use request code 0 and flags 0. The four broadcasts still stay distinct
		// `PendingIntent`s because they differ by action, which `Intent.filterEquals` compares.
		PendingIntent pIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_next, pIntent);
		intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_PREV_POST);
		pIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_prev, pIntent);
		intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_REFRESH);
		pIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_refresh, pIntent);
		intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_OPEN_POST);
		pIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_post, pIntent);
		intent=new Intent(context, NewPostActivity.class);
		// `FLAG_ACTIVITY_NEW_TASK` is needed because the activity is started from a widget rather
		// than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pIntent=PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_newpost, pIntent);
		intent=new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pIntent=PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_logo, pIntent);
	}
	
	/**
	 * Builds the message layout, which has no next, prev or open-post targets. Only refresh, new
	 * post, logo and the info text are wired.
	 */
	private void initInfoViews(Context context){
		views=new RemoteViews(context.getPackageName(), R.layout.widget_news_info);
		if(!Global.inited){
			SharedPreferences prefs=context.getApplicationContext().getSharedPreferences((String)null, Context.MODE_PRIVATE);
			if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
				Global.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Global.res=context.getResources();
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			Global.displayDensity=metrics.density;
		}
		Intent intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_REFRESH);
		PendingIntent pIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_refresh, pIntent);
		
		intent=new Intent(context, NewPostActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pIntent=PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_btn_newpost, pIntent);
		
		intent=new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pIntent=PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_logo, pIntent);
		
		intent=new Intent(context, NewsWidget.class);
		intent.setAction(ACTION_INFO_CLICK);
		pIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.w_news_info_text, pIntent);
	}
	
	/**
	 * Renders `entries[position]` into `rv`. Any exception is caught, and the info layout is shown
	 * with `no_news` instead. Examples are an empty or null cache, or `position` past the end. In
	 * that case the static `views` is replaced, so callers that push `views` show the message.
	 */
	public void fillData(RemoteViews rv, Context ctx){
		try{
			if(entries==null || entries.length==0 || forceUpdate){
				Log.d("vk", "querying");
				entries=NewsfeedCache.getPostsOnly(ctx);
				forceUpdate=false;
			}
			// If a reload returns fewer posts than `position`, this throws. Example: `position` 5
			// with 3 cached posts ends in the `no_news` message.
			NewsEntry e=entries[position];
			rv.setTextViewText(R.id.w_news_username, e.userName);
			// The HTML body puts the text first and adds `<br/>` only when both text and
			// attachments exist. Example: text "Hi" with one photo gives "Hi<br/>" plus the
			// coloured attachment summary.
			String str="";
			if(e.text.length()>0){
				str=e.text;
				if(e.attachments.size()>0)
					str+="<br/>";
			}
			if(e.attachments.size()>0)
				str+=getAttachmentsText(e.attachments);
			// `Html.fromHtml` turns the markup, including the `font` colour tags, into styled text
			// for the `TextView`.
			rv.setTextViewText(R.id.w_news_text, Html.fromHtml(str));
			rv.setTextViewText(R.id.w_news_time, Global.langDate(ctx.getResources(), e.time_l));
			if(e.retweetUID!=0){
				rv.setViewVisibility(R.id.w_news_retweet_icon, View.VISIBLE);
				rv.setViewVisibility(R.id.w_news_retweet_name, View.VISIBLE);
				rv.setTextViewText(R.id.w_news_retweet_name, e.retweetUserName);
			}else{
				rv.setViewVisibility(R.id.w_news_retweet_icon, View.GONE);
				rv.setViewVisibility(R.id.w_news_retweet_name, View.GONE);
			}
			// Done last because `loadPhoto` may push a later update on its own.
			loadPhoto(rv, e.userPhotoURL, ctx);
		}catch(Exception x){
			initInfoViews(ctx);
			showInfo(views, R.string.no_news, ctx, false, false, false);
		}
	}
	
	/**
	 * A null `rv` falls back to a freshly built full layout. `hideNewPost` makes the new-post
	 * button invisible but keeps its space. `disableRefresh` swaps the refresh button for its
	 * disabled twin.
	 */
	public void showInfo(RemoteViews rv, int resID, Context context, boolean hideNewPost, boolean openAppOnClick, boolean disableRefresh){
		if(rv==null){
			initViews(context);
			rv=views;
		}
		rv.setViewVisibility(R.id.w_news_info_text, View.VISIBLE);
		if(hideNewPost) rv.setViewVisibility(R.id.w_news_btn_newpost, View.INVISIBLE);
		openAppOnInfoClick=openAppOnClick;
		rv.setTextViewText(R.id.w_news_info_text, context.getResources().getString(resID));
		rv.setViewVisibility(R.id.w_news_btn_refresh_disabled, disableRefresh ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(R.id.w_news_btn_refresh, disableRefresh ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * A cached photo is set at once. Otherwise a placeholder is shown until the background fetch
	 * finishes.
	 */
	private void loadPhoto(final RemoteViews rv, final String url, final Context context){
		if(ImageCache.isInCache(url)){
			Bitmap bmp=ImageCache.get(url);
			rv.setImageViewBitmap(R.id.w_news_photo, bmp);
		}else{
			rv.setImageViewResource(R.id.w_news_photo, R.drawable.photo_loading);
			// The bitmap is fetched on the thread and set on the main thread, and only while rv is
			// still the static views that doUpdate pushes.
			new Thread(new Runnable(){
				public void run() {
					final Bitmap bmp=ImageCache.get(url);
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						public void run() {
							// If `views` was rebuilt meanwhile, for example by a next-post tap,
							// the bitmap belongs to an older post. It is dropped rather than
							// pushed over the newer layout.
							if(rv!=views) return;
							rv.setImageViewBitmap(R.id.w_news_photo, bmp);
							// Changes to `RemoteViews` reach the screen only when they are pushed
							// again, so the update is sent here.
							doUpdate(context);
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling `super` first lets `AppWidgetProvider` route the standard widget broadcasts,
		// such as the one that calls `onUpdate`.
		super.onReceive(context, intent);
		if(ACTION_NEXT_POST.equals(intent.getAction())){
			// Next wraps from the last post to 0, and prev wraps from 0 to `entries.length-1`.
			// Example: with 20 posts, next at 19 gives 0 and prev at 0 gives 19.
			position++;
			if(position>=entries.length)
				position=0;
			updateIt(context);
		}
		if(ACTION_PREV_POST.equals(intent.getAction())){
			position--;
			if(position==-1)
				position=entries.length-1;
			updateIt(context);
		}
		if(ACTION_REFRESH.equals(intent.getAction())){
			refresh(context);
		}
		if(ACTION_OPEN_POST.equals(intent.getAction())){
			// When `position` is past the list, the cache is re-queried and the layout rebuilt.
			// The method stops if the index is still out of range.
			if(entries.length<=position){
				forceUpdate=true;
				initViews(context);
				fillData(views, context);
				if(entries.length<=position) return;
			}
			Intent _intent=new Intent(context, PostViewActivity.class);
			_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The cast selects the `putExtra(String, Parcelable)` overload, so the post is passed
			// as a parcel.
			_intent.putExtra("entry", (Parcelable) entries[position]);
			context.startActivity(_intent);
		}
		if(ACTION_UPDATE.equals(intent.getAction())){
			// Goes back to the first post and forces a cache reload before rendering.
			position=0;
			forceUpdate=true;
			updateIt(context);
		}
		if(ACTION_INFO_CLICK.equals(intent.getAction()) && openAppOnInfoClick){
			Intent aIntent=new Intent(context, MainActivity.class);
			aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(aIntent);
		}
		if(ACTION_SHOW_ERROR.equals(intent.getAction())){
			// Shows the `err_text` extra when present, otherwise the default string. The refresh
			// failure broadcast carries no extra.
			Toast.makeText(context, intent.hasExtra("err_text") ? intent.getStringExtra("err_text") : context.getResources().getString(R.string.err_text), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Opens a SQLite database named "cache" at version 1. `SQLiteOpenHelper` calls `onCreate` only
	 * when that database does not yet exist on open, so `inited` turns false only for a freshly
	 * created one.
	 */
	public class CacheOpenHelper extends SQLiteOpenHelper {
		
		boolean inited=true;
		
		public CacheOpenHelper(Context c) {
			super(c.getApplicationContext(), "cache", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			inited=false;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
	
	/**
	 * When already initialised and logged in, this only re-checks that `sid` is still stored.
	 * Otherwise it clears `entries` and reloads the session. It then renders and pushes to every
	 * instance.
	 */
	public void updateIt(Context context){
		if(views==null) initViews(context);
		if(Global.inited && loggedIn){
			SharedPreferences prefs=context.getApplicationContext().getSharedPreferences((String)null, Context.MODE_PRIVATE);
			if(prefs.contains("sid")){
				loggedIn=true;
			}else{
				loggedIn=false;
			}
		}
		else{
			// Clearing `entries` makes `fillData` query the cache again.
			entries=new NewsEntry[0];
			SharedPreferences prefs=context.getApplicationContext().getSharedPreferences((String)null, Context.MODE_PRIVATE);
			if(prefs.contains("sid")){
				Global.uid=prefs.getInt("uid", 0);
				Global.accessToken=prefs.getString("sid", null);
				Global.secret=prefs.getString("secret", null);
				ErrorReporter.getInstance().putCustomData("vk_uid", Global.uid+"");
				Global.inited=true;
				loggedIn=true;
			}else{
				loggedIn=false;
			}
			Global.res=context.getResources();
			DisplayMetrics metrics=new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			Global.displayDensity=metrics.density;
		}
		if(loggedIn){
			initViews(context);
			fillData(views, context);
		}else{
			initInfoViews(context);
			showInfo(views, R.string.widget_not_logged_in, context, true, true, true);
		}
		doUpdate(context);
	}
	
	private void refresh(final Context context){
		// The refreshing message, with refresh disabled, is pushed before the request starts, so
		// the user sees progress right away.
		initInfoViews(context);
		showInfo(views, R.string.refreshing, context, false, false, true);
		doUpdate(context);
		new NewsfeedGet("0", 0, 20).setCallback(new NewsfeedGet.Callback(){

			public void success(NewsEntry[] news, String newFrom, int newOffset) {
				// Resets to the first post and replaces the cache. The returned `newFrom` and
				// `newOffset` are saved under `feed_from` and `feed_offset` in the "news"
				// preferences, and the view is rendered from the received array. The
				// `RELOAD_FROM_CACHE` broadcast then tells its receivers to read the replaced
				// cache.
				position=0;
				NewsfeedCache.replace(news, context);
				context.getSharedPreferences("news", 0).edit().putString("feed_from", newFrom).putInt("feed_offset", newOffset).commit();
				entries=news;
				initViews(context);
				fillData(views, context);
				doUpdate(context);
				Intent intent=new Intent("com.syvitix.android.RELOAD_FROM_CACHE");
				context.sendBroadcast(intent);
			}

			public void fail(int ecode, String emsg) {
				// The error toast is raised through this provider's own `onReceive`. The full
				// layout is then rebuilt from whatever `entries` still holds, replacing the
				// refreshing message.
				Intent intent=new Intent(context, NewsWidget.class);
				intent.setAction(NewsWidget.ACTION_SHOW_ERROR);
				context.sendBroadcast(intent);
				position=0;
				initViews(context);
				fillData(views, context);
				doUpdate(context);
			}
			
		}).exec();
	}
	
	/**
	 * This updates every instance of the widget through its ComponentName. Errors are logged
	 * rather than thrown, because it is also called from the refresh request's worker thread.
	 */
	private void doUpdate(Context context){
		try{
			AppWidgetManager awm=AppWidgetManager.getInstance(context);
			// Pushes whichever layout `initViews` or `initInfoViews` built last.
			awm.updateAppWidget(new ComponentName(context, NewsWidget.class), views);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
	
	/**
	 * Replaces each anchor with its link text in a coloured `font` tag. The result is then cut to
	 * 300 characters plus "...". The cut counts the added markup too. Example: `<a
	 * href='x'>site</a>` becomes `<font color='#2B587A'>site</font>`.
	 */
	private String preprocessText(String s){
		String s1=s.replaceAll("<a href=[\"'][^\"]+[\"']>([^<]+)</a>", "<font color='#2B587A'>$1</font>");
		if(s1.length()>300)
			return s1.substring(0, 300)+"...";
		return s1;
	}
	
	/**
	 * Counts photos, videos, audio and documents, and adds one line per link host, poll question,
	 * place or note title. Each count is inserted at index 0 in the order document, audio, video,
	 * photo. So the final order is photo, video, audio, document, then the rest.
	 */
	private String getAttachmentsText(ArrayList<Attachment> atts){
		int photoCount=0;
		int videoCount=0;
		int audioCount=0;
		int documentCount=0;
		Vector<String> lines=new Vector<String>();
		for(Attachment a:atts){
			if(a instanceof PhotoAttachment) photoCount++;
			if(a instanceof VideoAttachment) videoCount++;
			if(a instanceof AudioAttachment) audioCount++;
			if(a instanceof DocumentAttachment) documentCount++;
			if(a instanceof LinkAttachment) lines.add(((LinkAttachment) a).url.split("/")[2]);
			if(a instanceof PollAttachment) lines.add(((PollAttachment) a).question);
			if(a instanceof GeoAttachment) lines.add(VKApplication.context.getResources().getString(R.string.place));
			if(a instanceof NoteAttachment) lines.add(((NoteAttachment) a).title);
		}
		if(documentCount>0){
			// A single item uses the plain singular string. Larger counts use `Global.langPlural`
			// with the count.
			if(documentCount==1)
				lines.add(0, VKApplication.context.getResources().getString(R.string.doc));
			else
				lines.add(0, Global.langPlural(R.array.num_attach_document, documentCount, VKApplication.context.getResources()));
		}
		if(audioCount>0){
			if(audioCount==1)
				lines.add(0, VKApplication.context.getResources().getString(R.string.audio));
			else
				lines.add(0, Global.langPlural(R.array.num_attach_audio, audioCount, VKApplication.context.getResources()));
		}
		if(videoCount>0){
			if(videoCount==1)
				lines.add(0, VKApplication.context.getResources().getString(R.string.video));
			else
				lines.add(0, Global.langPlural(R.array.num_attach_video, videoCount, VKApplication.context.getResources()));
		}
		if(photoCount>0){
			if(photoCount==1)
				lines.add(0, VKApplication.context.getResources().getString(R.string.photo));
			else
				lines.add(0, Global.langPlural(R.array.num_attach_photo, photoCount, VKApplication.context.getResources()));
		}
		// Lines are joined by `<br/>` inside one coloured `font` tag. With no lines, the result is
		// an empty string.
		return lines.size()>0 ? ("<font color='#2B587A'>"+TextUtils.join("<br/>", lines)+"</font>") : "";
	}
}
