/*
 * Loads the user's notifications twenty at a time through notifications.get, turns each JSON item
 * and the profiles sent with it into an Item, and shows them in a RefreshableListView with two row
 * layouts. loadData is the one entry for both pull to refresh (offset 0, replacing the rows) and
 * reaching the end of the list (offset items.size(), appending). The loading flag keeps a single
 * request out at a time, and refreshPending queues a refresh asked for meanwhile. Taps go to
 * showOptions for comments and replies and to openItem otherwise; the avatar strip of a like or
 * repost row goes to openUsers.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.WallAddComment;
import com.syvitix.android.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Replies" page of NewsfeedActivity: what others did with the user's posts, photos, videos
 * and comments (notifications.get), newest first, page by page, with pull to refresh. A comment
 * or a reply offers replies_options: reply to it (WallAddComment), open the item
 * (PostViewActivity), the author's wall. Likes and reposts open the item; their users' photos
 * open that user, or the list of them (UserListActivity).
 */
public class NotificationsView extends FrameLayout implements RefreshableListView.OnRefreshListener, AbsListView.OnScrollListener {
	/**
	 * Rows asked for per request; the offset of the next page is the number of rows already held.
	 */
	private static final int PAGE=20;
	private RefreshableListView list;
	private ArrayList<Item> items=new ArrayList<Item>();
	private NotificationsAdapter adapter;
	private ProgressBar progress;
	private FrameLayout footerView;
	/**
	 * loading is true while a request is out; moreAvailable lets onScroll ask for the next page;
	 * refreshPending records a refresh asked for during a load, run once that load ends.
	 */
	private boolean loading, moreAvailable, refreshPending;
	/**
	 * Seconds since the epoch of the last successful load, 0 until then; read by
	 * getLastUpdatedTime.
	 */
	private int lastUpdateTime;

	/** One notification. kind: the item's type for the wall API (0 post, 1 photo, 2 video). */
	private static class Item {
		/**
		 * type is the server's notification type, and "comment" and "reply" rows carry that
		 * comment's text and cid; myComment is the user's own comment the notification concerns,
		 * if any, while parentText, parentDate and thumb describe the item itself.
		 */
		String type, text, parentText, thumb, myComment;
		int date, kind, ownerID, itemID, cid, parentDate, likes;
		boolean liked, female;
		String ownerName, ownerPhoto;
		/**
		 * The users behind the notification, in server order and only those found in profiles;
		 * never empty once parse keeps the item.
		 */
		ArrayList<UserProfile> users=new ArrayList<UserProfile>();
	}

	public NotificationsView(Context context){
		super(context);
		setBackgroundColor(0xffffffff);
		list=new RefreshableListView(context);
		// The footer's only child is the spinner shown while moreAvailable; the footer is added
		// unselectable so it acts as no item.
		footerView=new FrameLayout(context);
		ProgressBar pb=new ProgressBar(context);
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		pb.setVisibility(View.GONE);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		list.addFooterView(footerView, null, false);
		list.setAdapter(adapter=new NotificationsAdapter());
		list.setCacheColorHint(0xffffffff);
		list.setOnRefreshListener(this);
		list.setOnScrollListener(this);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				// Row positions count the list's header views, so subtracting them gives the index
				// into items; the footer falls at or past items.size() and is ignored.
				pos-=list.getHeaderViewsCount();
				if(pos<0 || pos>=items.size())
					return;
				Item it=items.get(pos);
				if("comment".equals(it.type) || "reply".equals(it.type))
					showOptions(it);
				else
					openItem(it);
			}
		});
		addView(list);
		progress=new ProgressBar(context);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(-2, -2);
		lp2.gravity=Gravity.CENTER;
		progress.setLayoutParams(lp2);
		progress.setVisibility(View.GONE);
		addView(progress);
	}

	public int getCount(){
		return items.size();
	}

	public void refresh(){
		list.refresh();
	}

	public void onResume(){
	}

	public void onPause(){
	}

	/** refresh starts again from the newest; otherwise the next page is appended. */
	public void loadData(final boolean refresh){
		// A call during a load starts no request: a refresh is remembered in refreshPending, and a
		// next-page call is simply dropped.
		if(loading){
			if(refresh)
				refreshPending=true;
			return;
		}
		loading=true;
		// The centre spinner shows only while there are no rows yet; later pages use the footer
		// spinner.
		if(items.size()==0)
			progress.setVisibility(View.VISIBLE);
		// Offset 0 for a refresh, else the number of rows held: with 40 rows the request is offset
		// 40, count 20.
		new APIRequest("notifications.get").param("offset", refresh ? 0 : items.size()).param("count", PAGE).handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				loading=false;
				progress.setVisibility(View.GONE);
				try{
					JSONObject r=o.getJSONObject("response");
					ArrayList<Item> page=parse(r);
					// The old rows are cleared only after the new page has parsed, so a parse
					// error keeps them.
					if(refresh)
						items.clear();
					items.addAll(page);
					// More pages exist while the last page was not empty and fewer rows are held
					// than the server's count: with count 45, pages of 20, 20 and 5 leave 45 rows
					// and stop further loads.
					moreAvailable=page.size()>0 && items.size()<r.getInt("count");
				}catch(Exception x){
					Log.w("vk", x);
					moreAvailable=false;
					Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
				footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				if(refresh)
					list.refreshDone();
				lastUpdateTime=(int)(System.currentTimeMillis()/1000);
				adapter.notifyDataSetChanged();
				// The queued refresh runs only after loading is reset, so the new loadData call
				// passes its loading check.
				if(refreshPending){
					refreshPending=false;
					loadData(true);
				}
			}
			public void fail(int ecode, String emsg){
				loading=false;
				progress.setVisibility(View.GONE);
				if(refresh)
					list.refreshDone();
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				// A failed load runs the queued refresh too.
				if(refreshPending){
					refreshPending=false;
					loadData(true);
				}
			}
		}).exec(this);
	}

	/**
	 * Builds one page of Items: profiles first, as a uid map plus sex, then each item joined to
	 * its parent object and its users. Items with none of their users in profiles are dropped, so
	 * a page may hold fewer rows than the server sent. A missing required key throws, which
	 * loadData turns into an error toast.
	 */
	private ArrayList<Item> parse(JSONObject r) throws Exception {
		HashMap<Integer, UserProfile> users=new HashMap<Integer, UserProfile>();
		HashMap<Integer, Boolean> female=new HashMap<Integer, Boolean>();
		JSONArray p=r.getJSONArray("profiles");
		for(int i=0;i<p.length();i++){
			JSONObject ju=p.getJSONObject(i);
			UserProfile u=new UserProfile();
			u.uid=ju.getInt("uid");
			u.firstName=ju.getString("first_name");
			u.lastName=ju.getString("last_name");
			u.fullName=u.firstName+" "+u.lastName;
			// Screens with displayDensity above 1 take the larger photo field.
			u.photo=ju.optString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
			users.put(u.uid, u);
			// sex 1 counts as female; this picks the _f or _m text forms in usersText.
			female.put(u.uid, ju.optInt("sex")==1);
		}
		ArrayList<Item> page=new ArrayList<Item>();
		JSONArray a=r.getJSONArray("items");
		for(int i=0;i<a.length();i++){
			JSONObject ji=a.getJSONObject(i), parent=ji.getJSONObject("parent");
			Item it=new Item();
			it.type=ji.getString("type");
			it.date=ji.getInt("date");
			// The parent's type maps to kind: "photo" is 1, "video" is 2, anything else 0.
			it.kind="photo".equals(parent.getString("type")) ? 1 : "video".equals(parent.getString("type")) ? 2 : 0;
			it.itemID=parent.getInt("id");
			it.ownerID=parent.getInt("owner_id");
			it.parentText=parent.optString("text");
			it.parentDate=parent.optInt("date");
			// An empty or absent thumb becomes null, which hides the row's thumbnail.
			it.thumb=parent.optString("thumb", "").length()>0 ? parent.getString("thumb") : null;
			it.likes=parent.getJSONObject("likes").optInt("count");
			it.liked=parent.getJSONObject("likes").optInt("user_likes")==1;
			// Owner name and photo come only from profiles; an owner missing there leaves both
			// null.
			if(users.containsKey(it.ownerID)){
				it.ownerName=users.get(it.ownerID).fullName;
				it.ownerPhoto=users.get(it.ownerID).photo;
			}
			if(ji.has("comment"))
				it.myComment=ji.getJSONObject("comment").getString("text");
			// feedback comes either as an array of user ids or as a single object holding a
			// comment.
			JSONArray fa=ji.optJSONArray("feedback");
			if(fa==null){
				JSONObject fb=ji.getJSONObject("feedback");
				it.cid=fb.getInt("id");
				// Mention markup keeps only the shown name: "[id42|Anna], thanks" becomes "Anna,
				// thanks".
				it.text=fb.getString("text").replaceAll("\\[(id|club)(\\d+)\\|([^\\]]+)\\]", "$3");
				// The author's id is wrapped in a one-element array so both forms go through the
				// same lookup below.
				fa=new JSONArray().put(fb.getInt("from_id"));
			}
			for(int j=0;j<fa.length();j++)
				if(users.containsKey(fa.getInt(j)))
					it.users.add(users.get(fa.getInt(j)));
			// Skipping items with no known user lets the code that reads users.get(0) do so
			// without a check.
			if(it.users.size()==0)
				continue;
			// The first user's sex chooses the text form.
			it.female=female.get(it.users.get(0).uid);
			page.add(it);
		}
		return page;
	}

	/** Reply, open the item, the author's wall. */
	private void showOptions(final Item it){
		// Indices 0, 1 and 2 follow the order of replies_options; 2 opens the wall of the first
		// user, the comment's author.
		new AlertDialog.Builder(getContext()).setItems(R.array.replies_options, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				if(which==0)
					reply(it);
				if(which==1)
					openItem(it);
				if(which==2)
					openWall(it.users.get(0).uid);
			}
		}).show();
	}

	private void reply(final Item it){
		final EditText edit=new EditText(getContext());
		// The reply starts with the author's first name and a comma, with the cursor after it.
		edit.setText(it.users.get(0).firstName+", ");
		edit.setSelection(edit.length());
		new AlertDialog.Builder(getContext()).setTitle(R.string.new_reply_title).setView(edit).setPositiveButton(R.string.new_reply_btn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// cid makes the new comment an answer to that comment; kind gives the item's type
				// (post, photo or video).
				new WallAddComment(it.ownerID, it.itemID, edit.getText().toString(), it.cid, it.kind).setCallback(new WallAddComment.Callback(){
					public void success(int cid){
						Toast.makeText(getContext(), R.string.wall_ok, Toast.LENGTH_SHORT).show();
					}
					public void fail(int ecode, String emsg){
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}).wrapProgress(getContext()).exec(NotificationsView.this);
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/** The post, photo or video in PostViewActivity, as an entry of its own. */
	private void openItem(Item it){
		NewsEntry e=new NewsEntry();
		e.type=it.kind;
		// The notification names one owner, who serves as both wall owner and author.
		e.ownerID=e.userID=it.ownerID;
		e.postID=it.itemID;
		e.text=it.parentText;
		e.time_l=it.parentDate;
		e.time=Global.langDate(getResources(), it.parentDate);
		e.userName=it.ownerName;
		e.userPhotoURL=it.ownerPhoto;
		e.numLikes=it.likes;
		// Flag 8 marks the entry liked by the user.
		e.flag(8, it.liked);
		if(it.kind==1)
			e.attachments.add(new PhotoAttachment(it.thumb, null, it.ownerID, it.itemID, 0));
		if(it.kind==2){
			VideoAttachment va=new VideoAttachment();
			va.oid=it.ownerID;
			va.vid=it.itemID;
			va.image=it.thumb;
			e.attachments.add(va);
		}
		// Flag 2 marks an entry built for a photo's or a video's comments, matching type 1 or 2.
		if(it.kind!=0)
			e.flags|=2;
		Intent intent=new Intent(getContext(), PostViewActivity.class);
		// The cast picks the Parcelable overload of putExtra, since NewsEntry is also
		// Serializable.
		intent.putExtra("entry", (Parcelable)e);
		getContext().startActivity(intent);
	}

	private void openWall(int uid){
		Intent intent=new Intent(getContext(), WallActivity.class);
		intent.putExtra("wall_id", uid);
		getContext().startActivity(intent);
	}

	/** One user's wall, or the list of them. */
	private void openUsers(Item it){
		// A single user opens that wall at once; several go to a predefined UserListActivity
		// titled with the same text as the row.
		if(it.users.size()==1){
			openWall(it.users.get(0).uid);
			return;
		}
		Intent intent=new Intent(getContext(), UserListActivity.class);
		intent.putExtra("type", UserListActivity.TYPE_PREDEFINED);
		intent.putParcelableArrayListExtra("users", it.users);
		intent.putExtra("title", usersText(it));
		getContext().startActivity(intent);
	}

	/**
	 * "Anna liked your photo", "Anna and Boris liked your comment", "Anna and 3 more people shared
	 * your post": the forms by the user's sex, or for several users (_x); the liked item's kind
	 * picks the form, a comment of the user's the fourth.
	 */
	private String usersText(Item it){
		boolean copy="copy".equals(it.type);
		// Reposts ("copy") use the ntf_rt forms, anything else the ntf_like forms; more than one
		// user picks _x, otherwise the first user's sex picks _f or _m.
		int forms=copy ? (it.users.size()>1 ? R.array.ntf_rt_x : it.female ? R.array.ntf_rt_f : R.array.ntf_rt_m) : (it.users.size()>1 ? R.array.ntf_like_x : it.female ? R.array.ntf_like_f : R.array.ntf_like_m);
		// A repost takes index 0, a like of the user's comment 3, otherwise kind. Example: three
		// users like a photo, with no comment involved, so ntf_like_x[1] is filled with names().
		return String.format(getResources().getStringArray(forms)[copy ? 0 : it.myComment!=null ? 3 : it.kind], names(it));
	}

	/** "Anna", "Anna and Boris", "Anna and 3 more people". */
	private String names(Item it){
		if(it.users.size()==1)
			return it.users.get(0).fullName;
		if(it.users.size()==2)
			return getResources().getString(R.string.ntf_two_users_c, it.users.get(0).fullName, it.users.get(1).fullName);
		// Three or more users: the first name plus a plural phrase for the rest, so four users
		// give the first user's name and the form for 3.
		return it.users.get(0).fullName+" "+Global.langPlural(R.array.ntf_x_more_users, it.users.size()-1, getResources());
	}

	public void onRefresh(){
		loadData(true);
	}

	public void onScrolled(float offset){
	}

	/**
	 * Before any successful load the text is not_updated; after one it is updated plus the time of
	 * the last load.
	 */
	public String getLastUpdatedTime(){
		return lastUpdateTime>0 ? (getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdateTime, getResources())) : (getResources().getString(R.string.not_updated));
	}

	/**
	 * The next page loads once the last row, counted in total with the footer, comes into view;
	 * visible>0 skips calls made before layout.
	 */
	public void onScroll(AbsListView view, int first, int visible, int total){
		if(first+visible>=total && visible>0 && moreAvailable && !loading)
			loadData(false);
	}

	public void onScrollStateChanged(AbsListView view, int state){
	}

	private class NotificationsAdapter extends BaseAdapter {
		public int getCount(){
			return items.size();
		}

		public Object getItem(int pos){
			return items.get(pos);
		}

		public long getItemId(int pos){
			return pos;
		}

		/**
		 * Two layouts, comment and reply rows (type 0) and users rows (type 1), so a recycled view
		 * always has the layout its row needs.
		 */
		@Override
		public int getViewTypeCount(){
			return 2;
		}

		@Override
		public int getItemViewType(int pos){
			return "comment".equals(items.get(pos).type) || "reply".equals(items.get(pos).type) ? 0 : 1;
		}

		public View getView(int pos, View view, ViewGroup parent){
			final Item it=items.get(pos);
			boolean comment=getItemViewType(pos)==0;
			if(view==null){
				view=View.inflate(getContext(), comment ? R.layout.notifications_item_comment : R.layout.notifications_item_users, null);
				view.setBackgroundResource(R.drawable.highlight);
				Global.setFontOnAll(view);
			}
			// A new loader per bound row; each image view gets its URL as tag before being added,
			// and start runs once all are queued.
			ImageLoader loader=new ImageLoader();
			String time=Global.langDate(getResources(), it.date);
			// a liked or replied comment of the user's is quoted, otherwise the item's text
			((TextView)view.findViewById(R.id.nc_link)).setText(it.myComment!=null ? it.myComment : it.parentText);
			// Hidden when there is neither the user's comment nor item text; parentText is never
			// null, as optString gives an empty string.
			view.findViewById(R.id.nc_link).setVisibility(it.myComment!=null || it.parentText.length()>0 ? View.VISIBLE : View.GONE);
			ImageView thumb=(ImageView)view.findViewById(R.id.nc_post_photo);
			thumb.setVisibility(it.thumb!=null ? View.VISIBLE : View.GONE);
			thumb.setTag(it.thumb);
			if(it.thumb!=null)
				loader.add(thumb, false, 0);
			if(comment){
				((TextView)view.findViewById(R.id.nc_user_name)).setText(it.users.get(0).fullName);
				((TextView)view.findViewById(R.id.nc_comment_text)).setText(it.text);
				// A reply answers the user's comment; other comments are on the item, named by
				// kind.
				int to="reply".equals(it.type) ? R.string.ntf_to_comment : it.kind==1 ? R.string.ntf_to_photo : it.kind==2 ? R.string.ntf_to_video : R.string.ntf_to_post;
				((TextView)view.findViewById(R.id.nc_info)).setText(time+" "+getResources().getString(to));
				view.findViewById(R.id.nc_user_photo).setTag(it.users.get(0).photo);
				loader.add((ImageView)view.findViewById(R.id.nc_user_photo), false, 0);
			}else{
				((TextView)view.findViewById(R.id.nc_comment_text)).setText(usersText(it));
				((TextView)view.findViewById(R.id.nc_info)).setText(time);
				((ImageView)view.findViewById(R.id.nc_action_icon)).setImageResource("copy".equals(it.type) ? R.drawable.ic_msg_attach_fwd : R.drawable.ic_photo_liked);
				LinearLayout images=(LinearLayout)view.findViewById(R.id.nc_user_images);
				// A recycled row still holds the previous item's avatars, so they are cleared
				// before at most five are added.
				images.removeAllViews();
				for(int i=0;i<it.users.size() && i<5;i++){
					ImageView iv=new ImageView(getContext());
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setImageResource(R.drawable.photo_loading);
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Global.scale(32), Global.scale(32));
					lp.rightMargin=Global.scale(4);
					iv.setLayoutParams(lp);
					iv.setTag(it.users.get(i).photo);
					images.addView(iv);
					loader.add(iv, false, 0);
				}
				// The listener is set again on each bind so it opens the users of the item now
				// shown.
				images.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						openUsers(it);
					}
				});
			}
			loader.start();
			return view;
		}
	}
}
