package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.api.Group;
import com.syvitix.android.cache.GroupsCache;
import com.syvitix.android.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The left menu: the user's own row (name and photo from the "username" and "userphoto"
 * settings; it opens "my page", id 0), the reminder row while reminderIntent is set, the
 * sections with their counters, the most important friends (the first friendHints), the first
 * communities of the groups cache and settings, about and exit. A tap goes to the listener.
 * Counters: "notifications" on News, "messages" on Messages, "friends" on Friends, "groups" on
 * Communities; whoever changes them calls lastInstance.updateList().
 */
public class MenuListView extends FrameLayout {
	public static Map<String, Integer> counters=new ConcurrentHashMap<String, Integer>();
	public static MenuListView lastInstance;
	/** Where the reminder row leads; no row while it is null. */
	public static Intent reminderIntent;
	private static final int REMINDER_ID=-2000000000;
	/** The section rows: ids as the listeners take them, icons, counter keys (leftmenu titles). */
	private static final int[] IDS={7, 5, 1, 6, 2, 3, 4, 8};
	private static final int[] ICONS={R.drawable.ic_left_news, R.drawable.ic_left_messages, R.drawable.ic_left_friends, R.drawable.ic_left_groups,
		R.drawable.ic_left_photos, R.drawable.ic_left_video, R.drawable.ic_left_music, R.drawable.ic_left_fave};
	private static final String[] COUNTERS={"notifications", "messages", "friends", "groups", null, null, null, null};
	private static final int FRIEND_ROWS=5, COMMUNITY_ROWS=5;

	public RefreshableListView list;
	/** Extra space above and below each row, in dp. */
	public int itemPadding;
	private Listener listener;
	private ArrayList<Row> rows=new ArrayList<Row>();
	private MenuAdapter adapter=new MenuAdapter();
	private String userName, userPhoto;

	public interface Listener{
		public void onMenuItemSelected(int id);
		public void onUserSelected(int uid);
		public void onCommunitySelected(int gid);
	}

	private static class Row{
		int id, icon;
		boolean user, community;
		String text, photo, counter;

		Row(int id, String text, int icon, String photo, String counter, boolean user){
			this.id=id;
			this.text=text;
			this.icon=icon;
			this.photo=photo;
			this.counter=counter;
			this.user=user;
		}
	}

	public MenuListView(Context context){
		super(context);
		lastInstance=this;
		setBackgroundColor(0xFF2E2E2E);
		list=new RefreshableListView(context);
		list.setRefreshEnabled(false);
		list.setCacheColorHint(0xFF2E2E2E);
		list.setDivider(null);
		list.setVerticalFadingEdgeEnabled(false);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				pos-=list.getHeaderViewsCount();
				if(listener==null || pos<0 || pos>=rows.size())
					return;
				Row r=rows.get(pos);
				if(r.community)
					listener.onCommunitySelected(r.id);
				else if(r.user)
					listener.onUserSelected(r.id);
				else
					listener.onMenuItemSelected(r.id);
			}
		});
		addView(list);
		updateUserInfo();
	}

	public void setListener(Listener l){
		listener=l;
	}

	/** Reads the user's name and photo again (they are cached in the settings after sign-in). */
	public void updateUserInfo(){
		SharedPreferences prefs=getContext().getSharedPreferences((String)null, 0);
		userName=prefs.getString("username", "");
		userPhoto=prefs.getString("userphoto", null);
		updateList();
	}

	/** Each time the menu opens its rows are built again: the friends may have come meanwhile. */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility){
		super.onVisibilityChanged(changedView, visibility);
		if(changedView==this && visibility==VISIBLE)
			updateList();
	}

	/** Builds the rows again with the counters; any thread. */
	public void updateList(){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				rows=buildRows();
				adapter.notifyDataSetChanged();
			}
		});
	}

	private ArrayList<Row> buildRows(){
		ArrayList<Row> r=new ArrayList<Row>();
		r.add(new Row(0, userName, 0, userPhoto, null, false));
		if(reminderIntent!=null)
			r.add(new Row(REMINDER_ID, getResources().getString(R.string.reminder), R.drawable.ic_stat_notify_birthday, null, null, false));
		String[] titles=getResources().getStringArray(R.array.leftmenu);
		for(int i=0;i<IDS.length;i++)
			r.add(new Row(IDS[i], titles[i], ICONS[i], null, COUNTERS[i], false));
		if(Global.friends!=null && Global.friendHints!=null){
			int n=0;
			for(int i=0;i<Global.friendHints.length && n<FRIEND_ROWS;i++){
				synchronized(Global.friends){
					for(UserProfile p:Global.friends)
						if(p!=null && p.uid==Global.friendHints[i]){
							r.add(new Row(p.uid, p.fullName, 0, p.photo, null, true));
							n++;
							break;
						}
				}
			}
		}
		Vector<Group> groups=GroupsCache.get(getContext());
		for(int i=0;i<groups.size() && i<COMMUNITY_ROWS;i++){
			Row c=new Row(groups.get(i).id, groups.get(i).name, 0, groups.get(i).photo, null, false);
			c.community=true;
			r.add(c);
		}
		r.add(new Row(-3, getResources().getString(R.string.menu_settings), 0, null, null, false));
		r.add(new Row(-2, getResources().getString(R.string.menu_about), 0, null, null, false));
		r.add(new Row(-1, getResources().getString(R.string.menu_exit), 0, null, null, false));
		return r;
	}

	private class MenuAdapter extends BaseAdapter{
		public int getCount(){
			return rows.size();
		}

		public Object getItem(int pos){
			return rows.get(pos);
		}

		public long getItemId(int pos){
			return rows.get(pos).id;
		}

		public View getView(int pos, View view, ViewGroup parent){
			if(view==null){
				view=View.inflate(getContext(), R.layout.left_menu_item, null);
				Global.setFontOnAll(view);
			}
			int p=Global.scale(itemPadding);
			view.setPadding(view.getPaddingLeft(), p, view.getPaddingRight(), p);
			Row r=rows.get(pos);
			((TextView)view.findViewById(R.id.leftmenu_text)).setText(r.text);
			ImageView icon=(ImageView)view.findViewById(R.id.leftmenu_icon);
			icon.setTag(r.photo);
			if(r.icon!=0){
				icon.setImageResource(r.icon);
			}else if(r.photo!=null){
				if(ImageCache.isInTopCache(r.photo)){
					icon.setImageBitmap(ImageCache.get(r.photo));
				}else{
					icon.setImageResource(R.drawable.photo_loading);
					new ImageLoader().add(icon, false, 0).start();
				}
			}else{
				icon.setImageDrawable(null);
			}
			icon.setVisibility(r.icon!=0 || r.photo!=null || pos==0 ? View.VISIBLE : View.GONE);
			TextView counter=(TextView)view.findViewById(R.id.leftmenu_counter);
			Integer n=r.counter==null ? null : counters.get(r.counter);
			counter.setVisibility(n!=null && n>0 ? View.VISIBLE : View.GONE);
			if(n!=null)
				counter.setText(n<100 ? n+"" : "99+");
			return view;
		}
	}
}
