/*
 * Shows a scrolling list of user profiles, loaded according to the integer "type" extra: likes,
 * group members, chat members, a list passed in the intent, faves, followers or poll voters.
 * onCreate builds the list, footer and central spinner, then calls loadData, whose API callbacks
 * append to users and call updateList to refresh UserListAdapter. Paged types fetch 100 at first,
 * show 50 and keep the rest in preloadedUsers; onScrolledToLastItem moves that buffer into the
 * list and starts the next 50-user preload. UserPhotosAdapter feeds photo URLs to the image loader
 * and puts loaded bitmaps into visible rows. For chat members, a footer lets the user rename the
 * chat, and rows and a title-bar button remove or add members.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FaveGetUsers;
import com.syvitix.android.api.GroupsGetMembers;
import com.syvitix.android.api.LikesGetList;
import com.syvitix.android.api.MessagesAddChatUser;
import com.syvitix.android.api.MessagesEditChat;
import com.syvitix.android.api.MessagesGetChatUsers;
import com.syvitix.android.api.MessagesRemoveChatUser;
import com.syvitix.android.api.PollsGetVoters;
import com.syvitix.android.api.SubscriptionsGetFollowers;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.MultiSectionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class UserListActivity extends CustomTitleActivity implements ListImageLoaderWrapper.Listener, OnItemClickListener{
	/**
	 * Values for the "type" intent extra; loadData runs one branch per value, and a missing extra
	 * means TYPE_LIKES.
	 */
	public static final int TYPE_LIKES=0;
	public static final int TYPE_GROUP_MEMBERS=1;
	public static final int TYPE_CHAT_MEMBERS=2;
	public static final int TYPE_PREDEFINED=3;
	public static final int TYPE_FAVE=4;
	public static final int TYPE_FOLLOWERS=5;
	public static final int TYPE_POLL_VOTERS=6;
	
	protected ListView list;
	protected ProgressBar progress;
	protected FrameLayout contentView;
	protected FrameLayout footerView;
	/**
	 * Rows currently shown; UserListAdapter and UserPhotosAdapter both index into this vector.
	 */
	protected Vector<UserProfile> users=new Vector<UserProfile>();
	/**
	 * Users already fetched but not yet shown; they are moved into users on the next scroll to the
	 * end.
	 */
	protected Vector<UserProfile> preloadedUsers=new Vector<UserProfile>();
	protected boolean dataLoading=false;
	/**
	 * True while users.size() is below the total the server reported, so reaching the end should
	 * fetch more.
	 */
	protected boolean moreAvailable=false;
	protected ListImageLoaderWrapper imgLoader;
	/**
	 * True while a request is filling preloadedUsers instead of users; such requests ask for 50
	 * users instead of 100.
	 */
	protected boolean preloading=false;
	/**
	 * Set when the end is reached during a preload, so the preload result goes straight to users
	 * and a new preload starts after it.
	 */
	protected boolean preloadOnReady=false;
	protected boolean hasExtended=false;
	/**
	 * Admin uid from the chat-members response; when it equals Global.uid, every row shows a
	 * remove button.
	 */
	private int chatAdminID;
	private View chatControlView;
	/**
	 * Deferred image-cache clear posted by onPause, kept so onResume can cancel it.
	 */
	private Runnable pendingClear;
	
	private int type;
	/**
	 * Request code that routes the friend picker's result to onActivityResult.
	 */
	private static final int INVITE_RESULT=432890;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView=new FrameLayout(this);
		type=getIntent().getIntExtra("type", TYPE_LIKES);
		if(getIntent().hasExtra("title"))
			setTitle(getIntent().getStringExtra("title"));
		setContentView(contentView);
		
	    // Footer whose only child, a small spinner at index 0, is shown by the load callbacks
	    // while more users are available.
	    footerView=new FrameLayout(this);
	    ProgressBar pb=new ProgressBar(this);
	    pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		pb.setVisibility(View.GONE);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		hasExtended=getIntent().hasExtra("extended");
		
		list=new ListView(this);
		imgLoader=new ListImageLoaderWrapper(new UserPhotosAdapter(), list, this);
		// Type 2 is TYPE_CHAT_MEMBERS: the footer becomes the chat title editor, kept hidden until
		// the chat data arrives and fills it.
		if(type==2){
			View fv=View.inflate(this, R.layout.chat_members_footer, null);
			fv.findViewById(R.id.chat_title_save_btn).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setChatTitle(((TextView)chatControlView.findViewById(R.id.chat_title_edit)).getText().toString());
				}
			});
			list.addFooterView(fv, null, false);
			chatControlView=fv;
			Global.setFontOnAll(fv);
			list.setBackgroundColor(0xfff1f1f1);
			ImageView btnPost=new ImageView(this);
			btnPost.setImageResource(R.drawable.ic_btn_plus);
			LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			bparams.rightMargin=Global.scale(3);
			btnPost.setLayoutParams(bparams);
			// The plus button opens FriendsActivity in select mode; the chosen profile comes back
			// through onActivityResult.
			btnPost.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(UserListActivity.this, FriendsActivity.class);
					intent.putExtra("select", true);
					startActivityForResult(intent, INVITE_RESULT);
				}
			});
			addViewAtRight(btnPost);
			fv.setVisibility(View.GONE);
		}else{
			list.addFooterView(footerView, null, false);
			list.setCacheColorHint(0xffffffff);
			list.setBackgroundColor(0xffffffff);
		}
		list.setAdapter(getAdapter());
		list.setDivider(null);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(imgLoader);
		list.setOnItemClickListener(this);
		contentView.addView(list);
		
		// Central spinner shown until the first load succeeds or fails.
		progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
	    lp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp);
		progress.setVisibility(View.VISIBLE);
		contentView.addView(progress);
		
		loadData();
	}
	
	protected ListAdapter getAdapter(){
		return new UserListAdapter();
	}
	
	@Override
	public void onScrolledToLastItem() {
		// Acts only when no request is running, or when the running one is a preload.
		if(!dataLoading || preloading){
			if(moreAvailable){
				// A preload is in flight: clearing preloading makes its result go directly into
				// users, and preloadOnReady queues the next preload.
				if(preloading){
					preloading=false;
					preloadOnReady=true;
				}else if(preloadedUsers.size()>0){
					users.addAll(preloadedUsers);
					updateList();
					preloadedUsers.clear();
					preloading=true;
					loadData();
				}else
					loadData();
			}
		}
	}

	@Override
	public void onScrollStarted() {}

	@Override
	public void onScrollStopped() {}
	
	public void loadData(){
		// Only one request at a time; every branch below resets dataLoading in its callbacks.
		if(dataLoading) return;
		dataLoading=true;
		if(type==TYPE_LIKES)
			new LikesGetList(getIntent().getIntExtra("ltype", 0), getIntent().getIntExtra("oid", 0), getIntent().getIntExtra("item_id", 0), users.size(), preloading ? 50 : 100).setCallback(new LikesGetList.Callback() {
				@Override
				public void success(int total, Vector<UserProfile> newusers) {
					dataLoading=false;
					if(preloading)
						preloadedUsers.addAll(newusers);
					else if(newusers.size()>50){
						users.addAll(newusers.subList(0, 50));
						preloadedUsers.addAll(newusers.subList(50, newusers.size()));
					}else
						users.addAll(newusers);
					// Cleared before the queued check so that a follow-up request is flagged as a
					// preload only when preloadOnReady asks for it.
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					// Example: total 230 with 100 shown gives true, so the footer spinner stays
					// visible.
					moreAvailable=users.size()<total;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					loadFailed();
				}
			}).exec(this);
		if(type==TYPE_GROUP_MEMBERS)
			new GroupsGetMembers(getIntent().getIntExtra("gid", 0), users.size(), preloading ? 50 : 100).setCallback(new GroupsGetMembers.Callback() {
				@Override
				public void success(int total, Vector<UserProfile> newusers) {
					dataLoading=false;
					if(preloading)
						preloadedUsers.addAll(newusers);
					else if(newusers.size()>50){
						users.addAll(newusers.subList(0, 50));
						preloadedUsers.addAll(newusers.subList(50, newusers.size()));
					}else
						users.addAll(newusers);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=users.size()<total;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					loadFailed();
				}
			}).exec(this);
		if(type==TYPE_CHAT_MEMBERS)
			new MessagesGetChatUsers(getIntent().getIntExtra("chat_id", 0)).setCallback(new MessagesGetChatUsers.Callback() {
				@Override
				public void success(int total, Vector<UserProfile> udata, int admin, String title) {
					dataLoading=false;
					if(preloading)
						preloadedUsers.addAll(udata);
					else if(udata.size()>50){
						users.addAll(udata.subList(0, 50));
						preloadedUsers.addAll(udata.subList(50, udata.size()));
					}else
						users.addAll(udata);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=users.size()<total;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					((TextView)chatControlView.findViewById(R.id.chat_title_edit)).setText(title);
					chatAdminID=admin;
					chatControlView.setVisibility(View.VISIBLE);
				}
				@Override
				public void fail(int ecode, String emsg) {
					loadFailed();
				}
			}).exec(this);
		// Users come from the intent's parcelable list, so nothing is fetched and the list is
		// complete at once.
		if(type==TYPE_PREDEFINED){
			ArrayList<UserProfile> users=getIntent().getParcelableArrayListExtra("users");
			this.users.addAll(users);
			updateList();
			moreAvailable=false;
			progress.setVisibility(View.GONE);
			footerView.getChildAt(0).setVisibility(View.GONE);
			dataLoading=false;
		}
		if(type==TYPE_FAVE){
			// All faves arrive in one response, so moreAvailable is always false here.
			new FaveGetUsers().setCallback(new FaveGetUsers.Callback(){
				public void success(List<UserProfile> udata){
					dataLoading=false;
					users.addAll(udata);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=false;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				}
				public void fail(int ecode, String emsg){
					loadFailed();
				}
			}).exec(this);
		}
		if(type==TYPE_FOLLOWERS)
			new SubscriptionsGetFollowers(getIntent().getIntExtra("uid", 0), users.size(), preloading ? 50 : 100).setCallback(new SubscriptionsGetFollowers.Callback() {
				@Override
				public void success(int total, Vector<UserProfile> udata) {
					dataLoading=false;
					if(preloading)
						preloadedUsers.addAll(udata);
					else if(udata.size()>50){
						users.addAll(udata.subList(0, 50));
						preloadedUsers.addAll(udata.subList(50, udata.size()));
					}else
						users.addAll(udata);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=users.size()<total;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				}
				
				@Override
				public void fail(int ecode, String emsg) {
					loadFailed();
				}
			}).exec(this);
		if(type==TYPE_POLL_VOTERS){
			// Always asks for 100 users, even when preloading, so a page of more than 50 is split
			// as above.
			new PollsGetVoters(getIntent().getIntExtra("oid", 0), getIntent().getIntExtra("poll_id", 0), getIntent().getIntExtra("answer_id", 0), users.size(), 100).setCallback(new PollsGetVoters.Callback() {
				@Override
				public void success(int total, Vector<UserProfile> udata) {
					dataLoading=false;
					if(preloading)
						preloadedUsers.addAll(udata);
					else if(udata.size()>50){
						users.addAll(udata.subList(0, 50));
						preloadedUsers.addAll(udata.subList(50, udata.size()));
					}else
						users.addAll(udata);
					preloading=false;
					if(preloadOnReady){
						preloading=true;
						preloadOnReady=false;
						loadData();
					}
					updateList();
					moreAvailable=users.size()<total;
					progress.setVisibility(View.GONE);
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				}
				public void fail(int ecode, String emsg) {
					loadFailed();
				}
			}).exec(this);
		}
	}

	/**
	 * Clears dataLoading so a later scroll to the end can retry; the error toast is the only
	 * feedback.
	 */
	private void loadFailed(){
		dataLoading=false;
		progress.setVisibility(View.GONE);
		Toast.makeText(this, R.string.err_text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The list adapter is the HeaderViewListAdapter wrapper added for the footer, so the wrapped
	 * adapter must be unwrapped to notify it. runOnUiThread lets callbacks call this from any
	 * thread.
	 */
	public void updateList(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Asks for confirmation, then removes user id from the chat given by the "chat_id" extra; the
	 * row is dropped only after the server call succeeds.
	 */
	private void removeChatUser(final int id){
		new AlertDialog.Builder(this)
			.setTitle(R.string.confirm)
			.setMessage(R.string.delete_chat_user_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new MessagesRemoveChatUser(getIntent().getIntExtra("chat_id", 0), id)
						.setCallback(new MessagesRemoveChatUser.Callback() {
							
							@Override
							public void success() {
								for(UserProfile p:users){
									if(p.uid==id){
										users.remove(p);
										// Stopping right after remove avoids the for-each iterator
										// throwing ConcurrentModificationException on its next
										// step.
										break;
									}
								}
								updateList();
							}
							
							@Override
							public void fail(int ecode, String emsg) {
								Toast.makeText(UserListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
							}
						}).wrapProgress(UserListActivity.this).exec(UserListActivity.this);
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		
	}
	
	/**
	 * Rejects an empty title with a toast; otherwise saves it and announces the change by
	 * broadcast.
	 */
	private void setChatTitle(final String title){
		if(title.length()==0)
			Toast.makeText(this, R.string.enter_chat_title, Toast.LENGTH_SHORT).show();
		else
			new MessagesEditChat(getIntent().getIntExtra("chat_id", 0), title)
				.setCallback(new MessagesEditChat.Callback() {
					@Override
					public void success() {
						Intent intent=new Intent("com.syvitix.android.CHAT_TITLE_CHANGED");
						intent.putExtra("chat_id", getIntent().getIntExtra("chat_id", 0));
						intent.putExtra("title", title);
						// The broadcast carries chat_id and the new title, and only receivers
						// holding the named permission get it.
						sendBroadcast(intent, "su.ynd.vk2.permission.ACCESS_DATA");
						Toast t=Toast.makeText(UserListActivity.this, R.string.chat_title_change_ok, Toast.LENGTH_SHORT);
						t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
						// Pushes the toast down by 20% of the screen height from the top.
						t.setMargin(0, 0.2f);
						t.show();
					}
					@Override
					public void fail(int ecode, String emsg) {
						Toast.makeText(UserListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).wrapProgress(this).exec(this);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Handles only a successful result from the friend picker started by the plus button.
		if(requestCode==INVITE_RESULT && resultCode==RESULT_OK){
			final UserProfile u=data.getParcelableExtra("profile");
			// A user already in the chat is rejected locally, with no server call.
			for(UserProfile p:users){
				if(p.uid==u.uid){
					Toast.makeText(this, getResources().getString(R.string.user_already_in_chat, u.fullName), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			new MessagesAddChatUser(getIntent().getIntExtra("chat_id", 0), u.uid)
				.setCallback(new MessagesAddChatUser.Callback() {
					@Override
					public void success() {
						// Setting f makes getView show the remove button on this new row.
						u.f=true;
						users.add(u);
						updateList();
					}
					@Override
					public void fail(int ecode, String emsg) {
						Toast.makeText(UserListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).wrapProgress(this).exec(this);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Maps the list position to an index in users; the footer was added as not selectable, so
		// it does not reach here.
		int position = pos-list.getHeaderViewsCount();
		Intent intent=new Intent(this, WallActivity.class);
		intent.putExtra("wall_id", users.get(position).uid);
		startActivity(intent);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The image cache is cleared 500 ms after pausing, so a quick pause and resume keeps
		// loaded photos.
		list.postDelayed(pendingClear=new Runnable() {
			@Override
			public void run() {
				imgLoader.clear();
			}
		}, 500);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		list.removeCallbacks(pendingClear);
		imgLoader.activate();
		// On tablets the list is invalidated 10 ms after resuming, making it rebuild its rows.
		if(Global.isTablet)
			list.postDelayed(new Runnable() {
				@Override
				public void run() {
					((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetInvalidated();
				}
			}, 10);
	}
	
	/**
	 * Single-section adapter without headers; the item id is just the position.
	 */
	protected class UserListAdapter extends MultiSectionAdapter{
		@Override
		public int getItemCount(int section) {
			return users.size();
		}
		@Override
		public long getItemId(int section, int pos) {
			return pos;
		}
		@Override
		public View getView(int section, int pos, View view) {
			// Setup that does not depend on the user is done once per new view; recycled views
			// skip it.
			if(view==null){
				if(type==TYPE_CHAT_MEMBERS){
					view=View.inflate(UserListActivity.this, R.layout.news_banlist_item, null);
					// The listener is bound once, so it reads the uid from the button's tag, which
					// is reset on every bind below.
					view.findViewById(R.id.flist_item_btn).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							removeChatUser((Integer)v.getTag());
						}
					});
				}else{
					view=View.inflate(UserListActivity.this, hasExtended ? R.layout.friend_suggest_item : R.layout.friend_list_item, null);
				}
				// Rows have a fixed height of 58 scaled units.
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Global.scale(58)));
				view.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(view);
				((TextView)view.findViewById(R.id.flist_item_text)).setTypeface(Global.boldFont);
				((TextView)view.findViewById(R.id.flist_item_text)).setTextColor(getResources().getColorStateList(R.color.link));
				if(hasExtended)
					((ImageView)view.findViewById(R.id.flist_item_online)).setImageResource(R.drawable.ic_online);
			}
			view.setFocusable(false);
			final UserProfile p=users.get(pos);
			((TextView)view.findViewById(R.id.flist_item_text)).setText(p.fullName);
			view.findViewById(R.id.flist_item_online).setVisibility(p.online>0 ? View.VISIBLE : View.GONE);
			if(type==TYPE_CHAT_MEMBERS){
				// The remove button shows for rows with f set or for every row when the current
				// user is the chat admin.
				view.findViewById(R.id.flist_item_btn).setVisibility(p.f || chatAdminID==Global.uid ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.flist_item_btn).setTag(p.uid);
			}
			if(hasExtended){
				((TextView)view.findViewById(R.id.flist_item_info)).setText(p.firstName);
			}
			// Shows the cached bitmap if there is one; otherwise a placeholder, which imageLoaded
			// replaces when the download finishes.
			if(imgLoader.isAlreadyLoaded(p.photo))
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(p.photo));
			else
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			return view;
		}
		@Override
		public String getSectionTitle(int section) {
			return null;
		}
		@Override
		public int getSectionCount() {
			return 1;
		}
		@Override
		public boolean isSectionHeaderVisible(int section) {
			return false;
		}
		
	}
	
	/**
	 * Gives the image loader one photo URL per user, in the same order as the rows.
	 */
	private class UserPhotosAdapter extends ListImageLoaderAdapter{

		@Override
		public int getItemCount() {
			return users.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int item, int image) {
			return users.get(item).photo;
		}

		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap) {
			// Converts the users index into a list position; rows outside the visible range are
			// skipped, because getView draws them from cache later.
			final int position=item+list.getHeaderViewsCount();
			if(position<list.getFirstVisiblePosition() || position>list.getLastVisiblePosition())
				return;
			// Child views are indexed from the first visible row, so the position is made
			// relative. Example: position 12 with first visible 10 is child 2.
			final View v = list.getChildAt(position - list.getFirstVisiblePosition());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (v != null){
						View vv = v.findViewById(R.id.flist_item_photo);
						if (vv != null)
							((ImageView)vv).setImageBitmap(bitmap);
					}
				}
			});			
		}
	}
}
