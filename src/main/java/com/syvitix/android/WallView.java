/*
 * Displays a user's or community's wall. Header views show the name, avatar, subtexts, online
 * mark, photo strip and action buttons above the news list inherited from NewsView, and a
 * full-size scroll panel repeats the header with counters and info rows. loadInitial fills the
 * header, either synchronously from shared preferences for the current user or through a
 * GetWallInfo request for anyone else. fillData then builds the counters, info rows and buttons
 * and calls loadData, which pages posts from UserWallCache or WallGet. A positive wallID is a
 * user, a negative one a community (API calls negate it back), and 0 or Global.uid is the current
 * user's own wall. Friend and membership actions switch the button states and update FriendsCache,
 * GroupsCache and Global's friend data.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendsDelete;
import com.syvitix.android.api.GetWallInfo;
import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupsJoin;
import com.syvitix.android.api.GroupsLeave;
import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.PhotosGet;
import com.syvitix.android.api.PhotosGetAlbums;
import com.syvitix.android.api.WallGet;
import com.syvitix.android.cache.FriendsCache;
import com.syvitix.android.cache.GroupsCache;
import com.syvitix.android.cache.UserWallCache;
import com.syvitix.android.ui.PhotoFeedView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/**
 * A NewsView subclass whose header rows are built in addHeaderViews and filled once profile data
 * arrives; init relies on headerInfoView already existing after super.init() returns, because it
 * adds that view to the info panel.
 */
public class WallView extends NewsView {
	/**
	 * Owner id: above zero for a user, below zero for a community (negated into a group id for
	 * GroupsJoin, GroupsLeave and board or member lists), and 0 or Global.uid for the current
	 * user.
	 */
	private int wallID=0;
	private View headerView, headerView2, headerInfoView;
	private OnDataLoadedListener listener=null;
	/**
	 * Read together with photos by index in getPhotoByID, so position i in both lists must refer
	 * to the same photo.
	 */
	private Vector<ImageView> photoViews=new Vector<ImageView>();
	private ArrayList<Photo> photos=new ArrayList<Photo>();
	private ScrollView infoView;
	private LinearLayout infoLayout;
	/**
	 * While showProfile is true, loadData returns at once, so no wall request runs behind the info
	 * panel.
	 */
	private boolean showProfile=false, female=false;
	private LinearLayout removeFriendPanel;
	private Button uploadPhotoBtn, removeFriendBtn;
	private Animation btnShowAnim, btnHideAnim;
	/**
	 * Element 0 is the full display name; when the array has more than one element, elements 1 and
	 * 2 feed the formatted counter, title and confirmation strings, and otherwise the generic
	 * group_s string is used.
	 */
	private String[] name;
	private String userName, userPhoto, userStatus;
	/**
	 * True shows every post and false only the owner's; WallGet receives the negation, and on the
	 * own wall the value is stored under wall_show_all_posts.
	 */
	private boolean showAllPosts=true;
	private View.OnClickListener counterClickListener, infoClickListener;
	private HashMap<String, String> info;
	private ArrayList<PhotoAlbum> photoAlbums;
	/**
	 * Indexed like the profile_counters string array and the cases of counterClickListener;
	 * element 0 is the photo count used by displayPhotos.
	 */
	private int[] counters;
	/**
	 * Set by fillData from the info map and flipped by the join and leave callbacks; groupRequest
	 * marks a pending join request to a closed community.
	 */
	private boolean canPost, groupClosed, groupMember, groupRequest;
	/**
	 * Non-null when the status is a track; status clicks then play it instead of opening the
	 * status editor.
	 */
	private AudioFile audioStatus;
	/**
	 * Profile id opened by the clickable relation row, parsed from the _relation_id info key.
	 */
	private int relationID=0;
	/**
	 * 0 for a plain community, 1 for an event and 2 for a page; it is copied into the Group that
	 * doJoinGroup caches.
	 */
	private int groupType;
	/**
	 * The activity row created in fillData; setStatus writes into it, so setStatus needs fillData
	 * to have run first.
	 */
	private View statusInfoView;

	/**
	 * wallID is assigned before init() because init and the header setup both branch on it to
	 * decide own-wall features.
	 */
	public WallView(Context context, int wid){
		super(context, true);
		wallID=wid;
		init();
		noNewsView.setText(R.string.wall_empty);
	}
	
	
	/**
	 * Inflates the profile header twice, once as a list header and once for the info panel, and
	 * attaches the same handlers to both copies so either copy behaves the same; headerView2 holds
	 * the photo strip and the all/owner posts switch.
	 */
	@Override
	protected void addHeaderViews() {
		headerView=inflate(getContext(), R.layout.profile_header, null);
		headerView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		headerInfoView=inflate(getContext(), R.layout.profile_header, null);
		headerInfoView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		headerView2=inflate(getContext(), R.layout.profile_header2, null);
		headerView2.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		((ProgressBar)headerView2.findViewById(R.id.wall_switch_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		// Both headers are added as non-selectable rows, so tapping them does not raise a list
		// item click.
		list.addHeaderView(headerView, null, false);
		list.addHeaderView(headerView2, null, false);

		
		// Only inflated here; fillData gives it its label, layout parameters and click handler and
		// puts it into the info panel.
		removeFriendBtn=(Button)inflate(getContext(), R.layout.profile_button, null);
		
		View.OnClickListener listener=new View.OnClickListener(){
			public void onClick(View v) {
				((WallActivity)getContext()).toggleInfo();
			}
		};
		headerView.findViewById(R.id.profile_header_btn).setOnClickListener(listener);
		headerInfoView.findViewById(R.id.profile_header_btn).setOnClickListener(listener);
		headerInfoView.findViewById(R.id.profile_add_friend).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				WallView.this.addFriendDlg();
			}
		});
		headerView.findViewById(R.id.profile_add_friend).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				WallView.this.addFriendDlg();
			}
		});
		headerInfoView.findViewById(R.id.profile_call).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				WallView.this.call();
			}
		});
		headerView.findViewById(R.id.profile_call).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				WallView.this.call();
			}
		});

		// On the own wall a tap opens the profile photo box when the context is a WallActivity; on
		// someone else's wall it opens the photo viewer over album -6.
		View.OnClickListener phlisten=new View.OnClickListener(){
			public void onClick(View v) {
				if(wallID==0 || wallID==Global.uid){
					if(WallView.this.getContext() instanceof WallActivity)
						((WallActivity)WallView.this.getContext()).showProfilePhotoBox();
				}else{
					openProfilePhotos(v);
				}
			}
		};

		list.setAdapter(new WallAdapter());
		imgLoader.setAdapter(new WallPhotosAdapter());
		// The tap handler is attached for users only, so a community avatar (negative id) and an
		// own wall passed as 0 get no tap action here.
		if(wallID>0){
			headerView.findViewById(R.id.profile_head_aborder).setOnClickListener(phlisten);
			headerInfoView.findViewById(R.id.profile_head_aborder).setOnClickListener(phlisten);
		}
		// On the own wall the tap is taken by the upload box, so a long press is the way to reach
		// the photo viewer.
		if(wallID==0 || wallID==Global.uid){
			View.OnLongClickListener llistener=new View.OnLongClickListener(){
				public boolean onLongClick(View v) {
					openProfilePhotos(v);
					return true;
				}
			};
			headerView.findViewById(R.id.profile_head_aborder).setOnLongClickListener(llistener);
			headerInfoView.findViewById(R.id.profile_head_aborder).setOnLongClickListener(llistener);
		}
		
		// Switches between all posts and owner-only posts; ignored while a load is running so two
		// requests never overlap, and the spinner replaces the plus buttons until the WallGet
		// callback puts them back.
		headerView2.findViewById(R.id.profile_wall_add_post).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(dataLoading)
					return;
				headerView2.findViewById(R.id.wall_switch_progress).setVisibility(View.VISIBLE);
				headerView2.findViewById(R.id.profile_wall_plus).setVisibility(View.GONE);
				headerView2.findViewById(R.id.profile_wall_plus2).setVisibility(View.GONE);
				showAllPosts=!showAllPosts;
				// Only the own wall persists the choice; on other walls the switch lasts for this
				// view alone.
				if(wallID==0 || wallID==Global.uid){
					VKApplication.context.getSharedPreferences((String)null, 0).edit().putBoolean("wall_show_all_posts", showAllPosts).commit();
				}
				setAllPostsSelected(showAllPosts);
				loadData(true);
			}
		});
		// On the own wall NewPostActivity opens with no extras; elsewhere it gets the wall id, and
		// admins also get the community title and photo so the post can be made on its behalf.
		if(wallID==Global.uid){
			headerView2.findViewById(R.id.profile_wall_plus).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Global.setViewSel(v);
					getContext().startActivity(new Intent(getContext(), NewPostActivity.class));
				}
			});			
		}else{
			headerView2.findViewById(R.id.profile_wall_plus).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Global.setViewSel(v);
					Intent intent=new Intent(getContext(), NewPostActivity.class);
					intent.putExtra("uid", wallID);
					if(isAdmin){
						intent.putExtra("is_group_admin", true);
						intent.putExtra("group_title", userName);
						intent.putExtra("group_photo", userPhoto);
					}
					getContext().startActivity(intent);
				}
			});
		}
		// Restores the stored switch state for the own wall, defaulting to all posts; fillData
		// later calls setAllPostsSelected with it.
		if(wallID==0 || wallID==Global.uid)
			showAllPosts=VKApplication.context.getSharedPreferences((String)null, 0).getBoolean("wall_show_all_posts", true);
	}

	
	/**
	 * For communities returns the membership flag and for users checks for the _is_friend key, so
	 * the result depends on info having been set by fillData.
	 */
	private boolean isFriend(){
		if(wallID<0)
			return groupMember;
		return info.containsKey("_is_friend");
	}
	
	/**
	 * Requests album -6 of this owner and opens the viewer on the last returned photo, toasting
	 * when the album is empty or the call fails.
	 */
	private void openProfilePhotos(final View initialView){
		new PhotosGet(wallID, -6).setCallback(new PhotosGet.Callback(){
			public void success(Vector<Photo> photos) {
				if(photos.size()==0){
					Toast.makeText(getContext(), R.string.no_photos, Toast.LENGTH_SHORT).show();
					return;
				}
				// Copies the result into an array because the viewer receives the whole list as
				// photo_list together with photo_index.
				Photo[] arr=new Photo[photos.size()];
				for(int i=0;i<photos.size();i++)
					arr[i]=photos.elementAt(i);
				Intent intent=new Intent(getContext(), PhotoViewerActivity.class);
				intent.putExtra("photo", arr[arr.length-1].fullURL);
				intent.putExtra("photo_list", arr);
				intent.putExtra("photo_index", arr.length-1);
				intent.putExtra("username", name[0]);
				intent.putExtra("userphoto", userPhoto);
				// On API 16 and above the viewer scales up from a window one fifth of the screen
				// size centred on the tapped view; a 1080x1920 screen gives iw=216 and ih=384, so
				// a 200x200 avatar starts at x=100-108=-8, y=100-192=-92.
				if(Build.VERSION.SDK_INT >= 16){
					int iw=getResources().getDisplayMetrics().widthPixels/5;
					int ih=getResources().getDisplayMetrics().heightPixels/5;
					ActivityOptions opts=ActivityOptions.makeScaleUpAnimation(initialView, initialView.getWidth()/2-iw/2, initialView.getHeight()/2-ih/2, iw, ih);
					getContext().startActivity(intent, opts.toBundle());
				}else
					getContext().startActivity(intent);
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(WallView.this);
	}
	
	/**
	 * Runs once from the constructor after wallID is set; it adds the own-wall upload button, the
	 * hidden info panel and the two shared click listeners that fillData and displayPhotos attach
	 * to rows.
	 */
	@Override
	protected void init() {
		super.init();
		setEmptyPadding(Global.scale(106));
		
		// The upload prompt exists only on the own wall; other code tests uploadPhotoBtn for null
		// before touching it.
		if(wallID==0 || wallID==Global.uid){
			uploadPhotoBtn=new Button(getContext());
			uploadPhotoBtn.setText(R.string.upload_profile_photo);
			uploadPhotoBtn.setTextColor(0xffffffff);
			uploadPhotoBtn.setShadowLayer(1.0f, 0.0f, 1.0f, 0xff000000);

			// Pins the prompt 9 scaled units from the left and 91 from the top, 42 high, with
			// Global.scale converting the numbers.
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Global.scale(42));
			lp.leftMargin=Global.scale(9);
			lp.topMargin=Global.scale(91);
			lp.gravity=Gravity.TOP | Gravity.LEFT;
			uploadPhotoBtn.setLayoutParams(lp);
			uploadPhotoBtn.setBackgroundResource(R.drawable.photo_tooltip);
			
			uploadPhotoBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(WallView.this.getContext() instanceof WallActivity)
						((WallActivity)WallView.this.getContext()).showProfilePhotoBox();				
				}
			});
			addView(uploadPhotoBtn);
			// The show animation runs for 300 ms and the hide fade for 150 ms; showUploadBtn waits
			// for the hide duration before setting GONE.
			btnShowAnim=AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_in);
			btnShowAnim.setDuration(300);
			btnHideAnim=AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
			btnHideAnim.setDuration(150);
		}
		
		// The info panel covers the whole view and stays GONE until showProfileInfo(true); it
		// holds headerInfoView followed by the counter and info rows added in fillData.
		infoView=new ScrollView(getContext());
		infoLayout=new LinearLayout(getContext());
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.addView(headerInfoView);
		infoView.addView(infoLayout);
		infoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		infoView.setVisibility(View.GONE);
		infoView.setVerticalFadingEdgeEnabled(false);
		infoView.setBackgroundColor(0xfff2f2f2);
		addView(infoView);
		
		// Each counter row carries its index as an Integer tag, and the switch opens the matching
		// screen; the index is also sent to Global.logStats as profile_<index>.
		counterClickListener=new View.OnClickListener(){
			public void onClick(View v) {
				int idx=(Integer)v.getTag();
				Global.setViewSel(v);
				Global.logStats("profile_"+idx);
				switch(idx){
					case 0:{
						Intent intent=new Intent(getContext(), PhotoListActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("type", 2);
						// Indexes 0 and 1 open PhotoListActivity with types 2 and 1; the title
						// uses a name form from the name array for users or the group_s string for
						// communities.
						intent.putExtra("title", getResources().getString(R.string.user_allphotos_title, name.length>1 ? name[2] : getResources().getString(R.string.group_s)));
						intent.putExtra("username", name[0]);
						intent.putExtra("userphoto", userPhoto);
						getContext().startActivity(intent);
						break;
					}
					case 1:{
						Intent intent=new Intent(getContext(), PhotoListActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("type", 1);
						intent.putExtra("title", getResources().getString(R.string.user_photos_title, name.length>1 ? name[1] : getResources().getString(R.string.group_s)));
						intent.putExtra("username", name[0]);
						intent.putExtra("userphoto", userPhoto);
						getContext().startActivity(intent);
						break;
					}
					case 2:{
						Intent intent=new Intent(getContext(), PhotoAlbumListActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("title", getResources().getString(R.string.users_albums_title, name.length>1 ? name[2] : getResources().getString(R.string.group_s)));
						intent.putExtra("username", name[0]);
						intent.putExtra("userphoto", userPhoto);
						if(isAdmin)
							intent.putExtra("is_admin", 1);
						getContext().startActivity(intent);
						break;
					}
					// Audio uses the oid extra, while the photo, video and friend screens use uid.
					case 3:{
						Intent intent=new Intent(getContext(), AudioListActivity.class);
						intent.putExtra("oid", wallID);
						intent.putExtra("username", name.length>1 ? name[2] : getResources().getString(R.string.group_s));
						getContext().startActivity(intent);
						break;
					}
					case 4:{
						Intent intent=new Intent(getContext(), VideoListActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("type", 0);
						getContext().startActivity(intent);
						break;
					}
					case 5:{
						Intent intent=new Intent(getContext(), VideoListActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("type", 1);
						getContext().startActivity(intent);
						break;
					}
					case 6:{
						Intent intent=new Intent(getContext(), FriendsActivity.class);
						intent.putExtra("uid", wallID);
						getContext().startActivity(intent);
						break;
					}
					case 7:{
						Intent intent=new Intent(getContext(), FriendsActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("mutual", true);
						getContext().startActivity(intent);
						break;					
					}
					// name0 is the text before the first space of the full name, so "Anna Smith"
					// gives "Anna".
					case 8:{
						Intent intent=new Intent(getContext(), GroupsActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("name0", name[0].substring(0, name[0].indexOf(' ')));
						intent.putExtra("name1", name[2]);
						getContext().startActivity(intent);
						break;
					}
					// Indexes 10 and 11 pass the positive group id by negating wallID.
					case 10:{
						Intent intent=new Intent(getContext(), BoardTopicsActivity.class);
						intent.putExtra("gid", -wallID);
						if(isAdmin)
							intent.putExtra("is_admin", 1);
						getContext().startActivity(intent);
						break;
					}
					case 11:{
						Intent intent=new Intent(getContext(), UserListActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("gid", -wallID);
						intent.putExtra("title", getResources().getString(R.string.group_members));
						getContext().startActivity(intent);
						break;
					}
					case 12:{
						Intent intent=new Intent(getContext(), DocumentsActivity.class);
						intent.putExtra("oid", wallID);
						getContext().startActivity(intent);
						break;
					}
					// The wiki counter reuses the _wiki_page info value as the title of the page
					// to open.
					case 13:{
						Intent intent=new Intent(v.getContext(), WikiViewActivity.class);
						intent.putExtra("oid", wallID);
						intent.putExtra("title", info.get("_wiki_page"));
						getContext().startActivity(intent);
						break;
					}
					case 14:{
						Intent intent=new Intent(getContext(), UserListActivity.class);
						intent.putExtra("uid", wallID);
						intent.putExtra("type", 5);
						intent.putExtra("title", getResources().getString(R.string.followers_of, name.length>1? name[2] : getResources().getString(R.string.group_s)));
						getContext().startActivity(intent);
						break;
					}
				}
			}
		};
		
		// Rows tell the handler what they are through string tags: status, relation, site, place,
		// or phone followed by the number.
		infoClickListener=new View.OnClickListener(){
			public void onClick(View v) {
				String t=(String) v.getTag();
				if("status".equals(t)){
					// With a track status, starts AudioPlayerService with action 2 and a one-track
					// list, then opens the player on that track.
					if(audioStatus!=null){
						Intent intent=new Intent(getContext(), AudioPlayerService.class);
						intent.putExtra("action", 2);
						intent.putExtra("act_uid", wallID);
						intent.putExtra("list", new AudioFile[]{audioStatus});
						getContext().startService(intent);

						Intent intent2=new Intent(getContext(), AudioPlayerActivity.class);
						intent2.putExtra("file", audioStatus);
						getContext().startActivity(intent2);
					}else{
						// Otherwise opens the status editor for result with request code 200,
						// passing the current text.
						Intent intent=new Intent(getContext(), StatusActivity.class);
						intent.putExtra("status", userStatus);
						intent.putExtra("can_edit", true);
						((Activity)getContext()).startActivityForResult(intent, 200);
					}
				}if("relation".equals(t)){
					Intent intent=new Intent(getContext(), WallActivity.class);
					intent.putExtra("wall_id", relationID);
					getContext().startActivity(intent);
					Global.setViewSel(v);
				}
				if("site".equals(t)){
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?"+info.get("site")));
					getContext().startActivity(intent);
					Global.setViewSel(v);
				}
				if("place".equals(t)){
					try{
						// Builds a geo URI with the coordinates, zoom 18 and the URL-encoded place
						// name as label; an encoding or start failure is swallowed.
						Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+info.get("place_coord")+"?z=18&q="+info.get("place_coord")+"("+URLEncoder.encode(info.get("place"), "UTF-8")+")"));
						getContext().startActivity(intent);
					}catch(Exception x){}
				}
				// The tag is "phone" plus the number, so substring(5) drops the prefix:
				// "phone12345" dials 12345.
				if(t!=null && t.startsWith("phone")){
					Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+t.substring(5)));
					getContext().startActivity(intent);
				}
			}
		};
	}
		
	/**
	 * Must be set before loadInitial to receive the onDataLoaded callback.
	 */
	public void setOnDataLoadedListener(OnDataLoadedListener l){
		listener=l;
	}

	/**
	 * Opens NewPostActivity with a qp photo-source code; without a camera (checked from SDK 5) the
	 * menu is skipped and 2 is sent, the same value the second menu item yields.
	 */
	public void onAddPhotoClick(){
		PackageManager pm=getContext().getPackageManager();
		if(Integer.parseInt(Build.VERSION.SDK)>=5 && !Global.hasSysFeature(pm, "android.hardware.camera")){
			Intent intent=new Intent(getContext(), NewPostActivity.class);
			intent.putExtra("uid", wallID);
			intent.putExtra("qp", 2);
			getContext().startActivity(intent);
		}else{
			new AlertDialog.Builder(getContext()).setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					Intent intent=new Intent(getContext(), NewPostActivity.class);
					intent.putExtra("uid", wallID);
					// Menu positions start at 0, so qp is position plus one; the first item sends
					// 1.
					intent.putExtra("qp", which+1);
					getContext().startActivity(intent);
				}
			}).setTitle(R.string.add_photo_title).show();
		}
	}
	
	/**
	 * The own wall is filled synchronously from stored preferences and returns early; any other
	 * wall hides the list until GetWallInfo answers.
	 */
	public void loadInitial(){
		if(wallID==Global.uid){
			SharedPreferences prefs=getContext().getSharedPreferences((String)null, 0);
			String[] _name={prefs.getString("username", ""), prefs.getString("username1", ""), prefs.getString("username2", "")};
			String _photo=prefs.getString("userphoto", "");
			String _univ=prefs.getString("useruniversity", "");
			String _city=prefs.getString("usercity", "");
			String _sphotos=prefs.getString("userphotos", "");
			Photo[] _photos=new Photo[0];
			if(_sphotos.length()>0){
				// Stored photos are separated by ';' and their fields by '|': "12|a|b;13|c" gives
				// photo 12 with thumbnail a and full URL b, and photo 13 built by
				// deserializeImages("c").
				String[] sphotos=_sphotos.split(";");
				_photos=new Photo[sphotos.length];
				for(int i=0;i<sphotos.length;i++){
					String[] pp=sphotos[i].split("\\|");
					// Entries without both an id and a second field leave a null slot, which the
					// copy below drops.
					if(pp.length>1 && pp[0].length()>0 && pp[1].length()>0){
						_photos[i]=new Photo();
						_photos[i].id=Integer.parseInt(pp[0]);
						if(pp.length>2){
							_photos[i].thumbURL=pp[1];
							_photos[i].fullURL=pp[2];
						}else{
							_photos[i].deserializeImages(pp[1]);
						}
					}
				}
				ArrayList<Photo> pl=new ArrayList<Photo>();
				for(Photo p:_photos)
					if(p!=null)
						pl.add(p);
				_photos=pl.toArray(new Photo[0]);
			}
			// Fifteen counter slots; values are '|'-separated and parsing stops at the first bad
			// value, so "5|0|x|3" leaves [5,0,0,...] and more than fifteen values also end the
			// loop through the catch.
			int[] _counters=new int[15];
			String[] ctrs=prefs.getString("usercounters", "0").split("\\|");
			try{
				for(int i=0;i<ctrs.length;i++)
					_counters[i]=Integer.parseInt(ctrs[i]);
			}catch(Exception x){}
			
			HashMap<String, String> _info=new HashMap<String, String>();
			// Info pairs are separated by "<>" and split at the first '|', so a value may itself
			// contain '|'; pairs without '|' are dropped.
			String[] binfo=prefs.getString("userinfo", "").split("<>");
			for(String s:binfo){
				String[] ss=s.split("\\|", 2);
				if(ss.length>=2)
					_info.put(ss[0], ss[1]);
			}
			
			// The own wall is treated as online, writable and administered, then every action
			// button is hidden; the listener receives type -1 as for any user.
			fillData(_name, _photo, _univ, _city, true, true, true, _photos, _counters, _info);
			setButtonsVisibility(false, false, false);
			if(listener!=null)
				listener.onDataLoaded(_name, _photo, _univ, true, true, true, _counters, -1);
			return;
		}
		list.setVisibility(View.INVISIBLE);
		// For other walls the listener's type is -1 for users and, for communities, 0 by default,
		// 1 for event and 2 for page.
		new GetWallInfo(wallID).setCallback(new GetWallInfo.Callback(){
			public void success(String[] _name, String _photo, String _subtext1, String _subtext2, boolean online, boolean canWrite, boolean isAdmin, Photo[] photos, int[] _counters, HashMap<String, String> info) {
				if(listener!=null){
					int type=-1;
					if(wallID<0){
						type=0;
						if("event".equals(info.get("type")))
							type=1;
						if("page".equals(info.get("type")))
							type=2;
					}
					listener.onDataLoaded(_name, _photo, _subtext1, online, canWrite, isAdmin, _counters, type);
				}
				
				// The listener is told before fillData runs, so it sees the data before the header
				// is built.
				fillData(_name, _photo, _subtext1, _subtext2, online, canWrite, isAdmin, photos, _counters, info);
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	/**
	 * Stores the profile state and builds the header, counter rows, info rows and buttons, then
	 * starts the first wall load; it both writes and reads the shared fields used by the click
	 * handlers.
	 */
	private void fillData(final String[] _name, final String _photo, String _subtext1, String _subtext2, boolean online, boolean canWrite, boolean isAdmin, Photo[] photos, int[] counters, final HashMap<String, String> info){
		// Clears any long-click handler left on the list by the parent view.
		list.setOnItemLongClickListener(null);
		this.isAdmin=isAdmin;
		this.counters=counters;
		this.canPost=canWrite;
		// Copies the name and avatar into the hosting WallActivity so it can show them too.
		if(WallView.this.getContext() instanceof WallActivity){
			((WallActivity)WallView.this.getContext()).userName=_name[0];
			((WallActivity)WallView.this.getContext()).userPhoto=_photo;
		}
		this.info=info;
		name=_name;
		userName=name[0];
		userPhoto=_photo;
		((TextView)headerView.findViewById(R.id.profile_name)).setText(_name[0]);
		((TextView)headerView.findViewById(R.id.profile_name)).setSelected(true);
		((TextView)headerInfoView.findViewById(R.id.profile_name)).setText(_name[0]);
		((TextView)headerInfoView.findViewById(R.id.profile_name)).setSelected(true);
		// With a first subtext and no second one, the first may wrap to two lines in place of the
		// city row; an empty value hides its row.
		if(_subtext1.length()>0){
			((TextView)headerView.findViewById(R.id.profile_university)).setText(_subtext1);
			((TextView)headerInfoView.findViewById(R.id.profile_university)).setText(_subtext1);
			if(_subtext2.length()==0){
				((TextView)headerView.findViewById(R.id.profile_university)).setSingleLine(false);
				((TextView)headerInfoView.findViewById(R.id.profile_university)).setSingleLine(false);
				((TextView)headerView.findViewById(R.id.profile_university)).setMaxLines(2);
				((TextView)headerInfoView.findViewById(R.id.profile_university)).setMaxLines(2);
			}
		}else{
			headerView.findViewById(R.id.profile_university).setVisibility(View.GONE);
			headerInfoView.findViewById(R.id.profile_university).setVisibility(View.GONE);
		}
		if(_subtext2.length()>0){
			((TextView)headerView.findViewById(R.id.profile_city)).setText(_subtext2);
			((TextView)headerInfoView.findViewById(R.id.profile_city)).setText(_subtext2);
		}else{
			headerView.findViewById(R.id.profile_city).setVisibility(View.GONE);
			headerInfoView.findViewById(R.id.profile_city).setVisibility(View.GONE);
		}
		headerView.findViewById(R.id.profile_online).setVisibility(online ? View.VISIBLE : View.GONE);
		headerInfoView.findViewById(R.id.profile_online).setVisibility(online ? View.VISIBLE : View.GONE);
		
		displayPhotos(photos);
		
		if(!canWrite){
			headerView2.findViewById(R.id.profile_wall_plus).setVisibility(View.GONE);
			headerView2.findViewById(R.id.profile_wall_plus2).setVisibility(View.GONE);
		}
		
		// The avatar URL is stored in the view tags before both views are queued with ImageLoader.
		headerView.findViewById(R.id.profile_ava).setTag(_photo);
		headerInfoView.findViewById(R.id.profile_ava).setTag(_photo);
		new ImageLoader().add((ImageView)headerView.findViewById(R.id.profile_ava), false, 0)
		.add((ImageView)headerInfoView.findViewById(R.id.profile_ava), false, 0)
		.start();
		
		// Builds one row per non-zero counter except index 9; its label comes from
		// profile_counters at the same index, formatted with name[1] for users.
		for(int i=0;i<counters.length;i++){
			if(counters[i]==0 || i==9)
				continue;
			View cv=inflate(getContext(), R.layout.profile_counter_item, null);
			String ct=getResources().getStringArray(R.array.profile_counters)[i];
			// The wiki counter takes its label from the _wiki_page info value instead of the
			// array.
			if(i==13)
				ct=info.get("_wiki_page");
			if(_name.length>1)
				ct=String.format(ct, _name[1]);
			((TextView)cv.findViewById(R.id.profile_counter_text)).setText(ct);
			((TextView)cv.findViewById(R.id.profile_counter_number)).setText(counters[i]+"");
			// A count of -1 keeps the row but hides the number; for example counters[3]=42 gives a
			// row showing 42 whose tag 3 opens the audio list.
			if(counters[i]==-1)
				cv.findViewById(R.id.profile_counter_number).setVisibility(View.GONE);
			cv.setTag(Integer.valueOf(i));
			cv.setOnClickListener(counterClickListener);
			infoLayout.addView(cv);
		}
		
		// Info rows follow this fixed order whatever the map order is; on the own wall the
		// activity row is added even when no status is set, so it can be edited.
		Set<String> _infoKeys=info.keySet();
		Vector<String> infoKeys=new Vector<String>();
		if(_infoKeys.contains("bdate"))
			infoKeys.add("bdate");
		if(_infoKeys.contains("relation"))
			infoKeys.add("relation");
		if(_infoKeys.contains("education"))
			infoKeys.add("education");
		if(_infoKeys.contains("faculty"))
			infoKeys.add("faculty");
		if(_infoKeys.contains("hphone"))
			infoKeys.add("hphone");
		if(_infoKeys.contains("mphone"))
			infoKeys.add("mphone");
		if(_infoKeys.contains("description"))
			infoKeys.add("description");
		if(_infoKeys.contains("site"))
			infoKeys.add("site");
		if(_infoKeys.contains("place"))
			infoKeys.add("place");
		if(_infoKeys.contains("start_date"))
			infoKeys.add("start_date");
		if(_infoKeys.contains("end_date"))
			infoKeys.add("end_date");
		if(_infoKeys.contains("activity") || wallID==Global.uid || wallID==0)
			infoKeys.add("activity");
		// Rebuilds a track status from the _audio_* keys; durationS shows minutes and zero-padded
		// seconds, so 185 seconds gives "3:05".
		if(info.containsKey("_audio_aid")){
			audioStatus=new AudioFile();
			audioStatus.aid=Integer.parseInt(info.get("_audio_aid"));
			audioStatus.oid=Integer.parseInt(info.get("_audio_oid"));
			audioStatus.duration=Integer.parseInt(info.get("_audio_duration"));
			audioStatus.artist=info.get("_audio_artist");
			audioStatus.title=info.get("_audio_title");
			audioStatus.url=info.get("_audio_url");
			audioStatus.durationS=String.format("%d:%02d", audioStatus.duration/60, audioStatus.duration%60);
		}
		// Each row starts with the key as its title and the raw value as text; the checks below
		// set the localized titles and click tags.
		for(final String k:infoKeys){
			View cv=inflate(getContext(), R.layout.profile_info_item, null);
			String title=k;
			((TextView)cv.findViewById(R.id.profile_info_text)).setText(info.get(k));
			if(k.equals("bdate"))
				title=VKApplication.context.getResources().getString(R.string.profile_bdate);
			if(k.equals("relation")){
				title=VKApplication.context.getResources().getString(R.string.profile_relation);
				// The relation row becomes clickable only when a partner id exists.
				if(info.containsKey("_relation_id")){
					relationID=Integer.parseInt(info.get("_relation_id"));
					cv.setTag("relation");
					cv.setOnClickListener(infoClickListener);
				}
			}
			if(k.equals("education"))
				title=VKApplication.context.getResources().getString(R.string.profile_university);
			if(k.equals("faculty"))
				title=VKApplication.context.getResources().getString(R.string.profile_faculty);
			if(k.equals("site")){
				cv.setTag("site");
				cv.setOnClickListener(infoClickListener);
				title=VKApplication.context.getResources().getString(R.string.group_site);
			}
			if(k.equals("place")){
				// The place row opens a map only when coordinates are present.
				if(info.containsKey("place_coord")){
					cv.setTag("place");
					cv.setOnClickListener(infoClickListener);
				}
				title=VKApplication.context.getResources().getString(R.string.group_place);
			}
			if(k.equals("description")){
				title=VKApplication.context.getResources().getString(R.string.group_descr);
				// Mentions are expanded and newlines become <br/> before HTML parsing; underline
				// stripping is attempted on the Spannable result, and links become tappable.
				CharSequence h=Html.fromHtml(Global.replaceMentions(info.get(k)).replace("\n", "<br/>"));
				try{
					h=NewsEntry.stripUnderlines((Spannable)h);
				}catch(Exception x){}
				((TextView)cv.findViewById(R.id.profile_info_text)).setText(h);
				((TextView)cv.findViewById(R.id.profile_info_text)).setLinkTextColor(getResources().getColorStateList(R.color.link));
				((TextView)cv.findViewById(R.id.profile_info_text)).setHighlightColor(getResources().getColorStateList(R.color.link).getDefaultColor());
				((TextView)cv.findViewById(R.id.profile_info_text)).setMovementMethod(LinkMovementMethod.getInstance());
			}
			if(k.equals("start_date"))
				title=VKApplication.context.getResources().getString(R.string.group_start_date);
			if(k.equals("end_date"))
				title=VKApplication.context.getResources().getString(R.string.group_end_date);
			if(k.equals("hphone")){
				title=VKApplication.context.getResources().getString(R.string.profile_hphone);
				cv.setTag("phone"+info.get(k));
				cv.setOnClickListener(infoClickListener);
			}
			if(k.equals("mphone")){
				title=VKApplication.context.getResources().getString(R.string.profile_mphone);
				cv.setTag("phone"+info.get(k));
				cv.setOnClickListener(infoClickListener);
			}
			// The activity row is clickable on the own wall or when a track status exists; with no
			// status it shows the change_status hint in the hint colour.
			if(k.equals("activity")){
				title=VKApplication.context.getResources().getString(R.string.profile_activity);
				cv.setTag("status");
				if(wallID==0 || wallID==Global.uid || audioStatus!=null)
					cv.setOnClickListener(infoClickListener);
				if(!info.containsKey(k)){
					((TextView)cv.findViewById(R.id.profile_info_text)).setText(R.string.change_status);
					((TextView)cv.findViewById(R.id.profile_info_text)).setTextColor(getResources().getColorStateList(R.color.hint));
				}
				statusInfoView=cv;
				userStatus=info.containsKey(k) ? info.get(k) : "";
			}
			((TextView)cv.findViewById(R.id.profile_info_title)).setText(title);
			infoLayout.addView(cv);
		}
		
		// The wall load starts only here because WallGet for a community needs userPhoto and
		// userName, which were just set.
		loadData(true);
		((TextView)findViewById(R.id.profile_wall_owner_posts)).setText(getResources().getString(R.string.wall_owners_posts, name.length>1 ? name[2] : getResources().getString(R.string.group_s)));
		setAllPostsSelected(showAllPosts);
		
		// An info value of "0" for _can_see_all_posts hides the all-posts choice and makes the
		// switch unclickable.
		if("0".equals(info.get("_can_see_all_posts"))){
			findViewById(R.id.profile_wall_all_posts).setVisibility(View.GONE);
			findViewById(R.id.profile_wall_owner_posts).clearAnimation();
			headerView2.findViewById(R.id.profile_wall_add_post).setClickable(false);
		}
		
		// Any is_closed other than "0", including a missing key, counts as closed; "2" also hides
		// every action button.
		groupClosed=!"0".equals(info.get("is_closed"));
		groupMember=info.containsKey("is_member");
		female=info.containsKey("_f");
		if(wallID==Global.uid || "2".equals(info.get("is_closed"))){
			setButtonsVisibility(false, false, false);
		}
		// For communities the message button becomes the join button, labelled join page, join
		// group, request to join a closed group, or cancel a pending request.
		if(wallID<0){
			int title=R.string.join_group;
			if("page".equals(info.get("type")))
				title=R.string.join_page;
			if("page".equals(info.get("type")))
				groupType=2;
			else
				groupType="event".equals(info.get("type")) ? 1 : 0;
			if("1".equals(info.get("is_closed"))){
				if("1".equals(info.get("request"))){
					groupRequest=true;
					title=R.string.cancel_join_request;
				}else
					title=R.string.join_group_closed;
			}
			((TextView)headerView.findViewById(R.id.profile_write_message)).setText(title);
			((TextView)headerInfoView.findViewById(R.id.profile_write_message)).setText(title);
			// The join button shows only for non-members of communities whose is_closed is not
			// "2".
			setButtonsVisibility(!isFriend() && !"2".equals(info.get("is_closed")), false, false);
			View.OnClickListener listener=new View.OnClickListener(){
				public void onClick(View v) {
					// With a pending request to a closed community the tap cancels it through
					// doLeaveGroup; otherwise it joins.
					if(groupClosed && groupRequest)
						doLeaveGroup();
					else
						doJoinGroup();
				}
			};
			headerView.findViewById(R.id.profile_write_message).setOnClickListener(listener);
			headerInfoView.findViewById(R.id.profile_write_message).setOnClickListener(listener);
		}else{
			View.OnClickListener listener=new View.OnClickListener(){
				public void onClick(View v) {
					Global.setViewSel(v);
					Intent intent=new Intent(getContext(), ChatActivity.class);
					intent.putExtra("peerID", wallID);
					intent.putExtra("title", _name[0]);
					intent.putExtra("photo", _photo);
					getContext().startActivity(intent);
				}
			};
			headerView.findViewById(R.id.profile_write_message).setOnClickListener(listener);
			headerInfoView.findViewById(R.id.profile_write_message).setOnClickListener(listener);
			Log.d("vk", "here, "+info);
			Log.d("vk", "friend "+isFriend());
			setButtonsVisibility(info.containsKey("_can_write_msg"), !isFriend(), info.containsKey("_can_call"));
		}
		// The bottom button reads delete friend for users, and leave page or leave group for
		// communities.
		removeFriendBtn.setText((wallID>0) ? R.string.delete_friend : "page".equals(info.get("type")) ? R.string.leave_page : R.string.leave_group);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int scale=Global.scale(7);
		lp.rightMargin=scale;
		lp.leftMargin=scale;
		lp.bottomMargin=scale;
		lp.topMargin=Global.scale(10);
		removeFriendBtn.setLayoutParams(lp);

		removeFriendPanel=new LinearLayout(getContext());
		removeFriendPanel.setBackgroundResource(R.drawable.bottom_shadow);
		removeFriendPanel.addView(removeFriendBtn);
		infoLayout.addView(removeFriendPanel);
		
		// Reuses addFriendDlg, which for friends and members asks to delete or leave.
		removeFriendBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				WallView.this.addFriendDlg();
			}
		});
		
		// The remove panel stays visible only on someone else's wall when the viewer is a friend
		// or member.
		if(Global.uid!=WallView.this.wallID && !WallView.this.isFriend())
			removeFriendPanel.setVisibility(View.GONE);
		else if(Global.uid==WallView.this.wallID)
			removeFriendPanel.setVisibility(View.GONE);
		
		// The upload prompt plays its show animation when the avatar URL ends in gif and is hidden
		// otherwise.
		if(uploadPhotoBtn!=null){
			if(_photo.endsWith("gif"))
				uploadPhotoBtn.startAnimation(btnShowAnim);
			else
				uploadPhotoBtn.setVisibility(View.GONE);
		}
		
		Global.setFontOnAll(infoView);
	}
	
	/**
	 * Dims the unselected label to half opacity with a fill-after AlphaAnimation from 0.5 to 0.5
	 * and clears the other; sel=true dims the owner-posts label.
	 */
	private void setAllPostsSelected(boolean sel){
		AlphaAnimation anim=new AlphaAnimation(0.5f, 0.5f);
		anim.setFillAfter(true);
		findViewById(sel ? R.id.profile_wall_owner_posts : R.id.profile_wall_all_posts).startAnimation(anim);
		findViewById(!sel ? R.id.profile_wall_owner_posts : R.id.profile_wall_all_posts).clearAnimation();
	}
	
	/**
	 * Updates the activity row after fillData has created it; empty text restores the
	 * change_status hint and colour.
	 */
	public void setStatus(String text){
		userStatus=text;
		if(text.length()==0){
			((TextView)statusInfoView.findViewById(R.id.profile_info_text)).setText(R.string.change_status);
			((TextView)statusInfoView.findViewById(R.id.profile_info_text)).setTextColor(getResources().getColorStateList(R.color.hint));
		}else{
			((TextView)statusInfoView.findViewById(R.id.profile_info_text)).setText(text);
			((TextView)statusInfoView.findViewById(R.id.profile_info_text)).setTextColor(getResources().getColorStateList(R.color.main_text));
		}
	}
	
	/**
	 * Appends the photos to the photos list and, when there are any, shows the strip with a plural
	 * count from counters[0]; with none the strip and its header are hidden.
	 */
	private void displayPhotos(Photo[] photos){
		for(Photo p:photos)
			this.photos.add(p);
		if(photos.length!=0){
			((TextView)headerView2.findViewById(R.id.profile_photos_label)).setText(Global.langPlural(R.array.album_numphotos, counters[0], getResources()));
			// Tag 0 sends a tap on the strip header to the all-photos case of
			// counterClickListener.
			headerView2.findViewById(R.id.profile_photos_header).setTag(0);
			headerView2.findViewById(R.id.profile_photos_header).setOnClickListener(counterClickListener);
			// Only the own wall keeps the plus button, which asks for a target album before
			// uploading.
			if(wallID==Global.uid){
				headerView2.findViewById(R.id.profile_photos_plus).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						showUploadPhotosDlg();
					}
				});
			}else{
				headerView2.findViewById(R.id.profile_photos_plus).setVisibility(View.GONE);
				headerView2.findViewById(R.id.profile_photos_plus2).setVisibility(View.GONE);
			}
		
			ArrayList<Photo> ph=new ArrayList<Photo>();
			for(Photo p:photos)
				ph.add(p);
			((PhotoFeedView)findViewById(R.id.profile_photos_scroll)).init(ph, wallID, counters[0]);
			((WallActivity)getContext()).addToAllPhotos(ph, counters[0]);
		}else{
			headerView2.findViewById(R.id.profile_photos_scroll).setVisibility(View.GONE);
			headerView2.findViewById(R.id.profile_photos_header).setVisibility(View.GONE);
		}
	}
	
	private void updateVisiblePhotos(){
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		if(changed)
			updateVisiblePhotos();
		super.onLayout(changed, l, t, r, b);
	}


	/**
	 * Loads a page of posts; on the first load of the own wall with cached entries it reads
	 * UserWallCache on a new thread and posts the result back, otherwise it calls WallGet.
	 */
	@Override
	public void loadData(final boolean refresh){
		if(showProfile)
			return;
		dataLoading=true;
		footerView.getChildAt(0).setVisibility(moreAvailable ? VISIBLE : GONE);
		if(lastUpdateTime<=0 && wallID==Global.uid && UserWallCache.hasEntries(getContext())){
			new Thread(new Runnable(){
				public void run() {
					final NewsEntry[] entries=UserWallCache.get(getContext());
					post(new Runnable(){
						public void run() {
							onDataLoaded(entries, refresh);
							lastUpdateTime=UserWallCache.getUpdateTime(getContext());
						}
					});
				}
			}).start();
		}else{
			// The offset is the current post count when appending and 0 on refresh; preloading
			// asks for 10 posts and a normal load for 20, and the last flag is true when
			// refreshing a non-empty list.
			WallGet wg=new WallGet(wallID, (news.size()>0 && !refresh) ? news.size() : 0, preloading ? 10 : 20, !showAllPosts, refresh && news.size()>0);
			// Community walls pass their photo and title so WallGet can use them for the
			// community's own posts.
			if(wallID<0){
				wg.gphoto=userPhoto;
				wg.gtitle=userName;
			}
			wg.setCallback(new WallGet.Callback(){
				public void success(final NewsEntry[] _news, int newc, final Object status) {
					// The own wall's cache is replaced on a refresh or on the first load.
					if((refresh || lastUpdateTime==0) && wallID==Global.uid)
						UserWallCache.replace(_news, getContext());
					// Header and list changes are posted to the view's message queue; the spinner
					// and plus-button lines after it run right away in the callback.
					post(new Runnable(){
						public void run() {
							if(status!=null){
								View statusView=findViewWithTag("status");
								Log.i("vk", "STATUS = "+status+"   "+status.getClass().getName());
								// A non-empty text status replaces the first subtext and the
								// activity row, stays clickable only on the own wall, and clears
								// any track status.
								if(status instanceof String && ((String)status).length()>0){
									((TextView)headerView.findViewById(R.id.profile_university)).setText((String)status);
									((TextView)headerInfoView.findViewById(R.id.profile_university)).setText((String)status);
									if(statusView!=null){
										if(wallID!=Global.uid){
											statusView.setOnClickListener(null);
											statusView.setClickable(false);
										}else{
											statusView.setOnClickListener(infoClickListener);
											statusView.setClickable(true);
										}
										((TextView)statusView.findViewById(R.id.profile_info_text)).setText((String)status);
									}
									audioStatus=null;
								}
								// A track status shows as "artist - title" in the header and row;
								// the row stays clickable but setClickable is true only for walls
								// other than the own wall.
								if(status instanceof AudioFile){
									audioStatus=(AudioFile)status;
									String st=audioStatus.artist+" - "+audioStatus.title;
									((TextView)headerView.findViewById(R.id.profile_university)).setText(st);
									((TextView)headerInfoView.findViewById(R.id.profile_university)).setText(st);
									if(statusView!=null){
										statusView.setOnClickListener(infoClickListener);
										statusView.setClickable(wallID!=Global.uid && wallID!=0);
										((TextView)statusView.findViewById(R.id.profile_info_text)).setText(st);
									}
								}
							}
							list.setVisibility(View.VISIBLE);
							// At most 10 posts are shown at once; for example 20 returned posts
							// show the first 10 and move the rest into preloadedNews for the next
							// page.
							if(_news.length<=10){
								// A preload that returns 10 or fewer posts only fills
								// preloadedNews, so dataLoading is cleared here because
								// onDataLoaded is not called.
								if(preloading){
									for(int i=0;i<_news.length;i++)
										preloadedNews.add(_news[i]);
									dataLoading=false;
								}else{
									onDataLoaded(_news, refresh);
								}
							}else{
								NewsEntry[] nn=new NewsEntry[10];
								System.arraycopy(_news, 0, nn, 0, 10);
								onDataLoaded(nn, refresh);
								// A refresh drops posts preloaded for the old list before storing
								// the new surplus.
								if(refresh)
									preloadedNews.clear();
								for(int i=10;i<_news.length;i++)
									preloadedNews.add(_news[i]);
							}
							preloading=false;
							// A preload requested while this load was running starts now, as an
							// appending load.
							if(preloadOnReady){
								preloadOnReady=false;
								preloading=true;
								loadData(false);
							}
						}
					});
					headerView2.findViewById(R.id.wall_switch_progress).setVisibility(View.GONE);
					if(canPost){
						headerView2.findViewById(R.id.profile_wall_plus).setVisibility(View.VISIBLE);
						headerView2.findViewById(R.id.profile_wall_plus2).setVisibility(View.VISIBLE);
					}
				}
				// On failure the spinner is removed, the plus buttons come back when posting is
				// allowed, and a pending pull-to-refresh is closed.
				public void fail(int ecode, String emsg) {
					dataLoading=false;
					headerView2.findViewById(R.id.wall_switch_progress).setVisibility(View.GONE);
					if(canPost){
						headerView2.findViewById(R.id.profile_wall_plus).setVisibility(View.VISIBLE);
						headerView2.findViewById(R.id.profile_wall_plus2).setVisibility(View.VISIBLE);
					}
					if(refresh)
						list.refreshDone();
					// Codes 18 and 15 show the page_deleted or page_blacklist label over an empty,
					// non-draggable list without the posts switch; for users the action buttons
					// are hidden too.
					if(ecode==18 || ecode==15){
						if(ecode==18)
							setEmptyLabel(R.string.page_deleted);
						if(ecode==15)
							setEmptyLabel(R.string.page_blacklist);
						list.setVisibility(View.VISIBLE);
						onDataLoaded(new NewsEntry[0], refresh);
						list.setDraggingEnabled(false);
						headerView2.findViewById(R.id.profile_wall_add_post).setVisibility(View.GONE);
						if(wallID>0)
						{
							headerView.findViewById(R.id.profile_write_message).setVisibility(View.GONE);
							headerInfoView.findViewById(R.id.profile_write_message).setVisibility(View.GONE);
							setButtonsVisibility(false, false, false);
						}
					}else
						Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).exec(WallView.this);
		}
	}
	
	/**
	 * Shows or hides the info panel; while it is shown loadData does nothing.
	 */
	public void showProfileInfo(boolean yes){
		showProfile=yes;
		infoView.setVisibility(yes ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * With a gif avatar, the upload prompt appears when the first row is at the top and no load
	 * runs, and hides once the list scrolls away.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		if(uploadPhotoBtn!=null && userPhoto!=null && userPhoto.endsWith(".gif")){
			if(firstVisibleItem==0 && uploadPhotoBtn.getVisibility()==View.GONE && !dataLoading)
				showUploadBtn(true);
			if(firstVisibleItem!=0 && uploadPhotoBtn.getVisibility()==View.VISIBLE)
				showUploadBtn(false);
		}
	}
	
	/**
	 * Same rule driven by the pull offset: 0 or less shows the prompt, a positive offset hides it.
	 */
	@Override
	public void onScrolled(float offset) {
		super.onScrolled(offset);
		if(uploadPhotoBtn!=null && userPhoto.endsWith(".gif")){
			if(offset<=0 && uploadPhotoBtn.getVisibility()==View.GONE && !dataLoading)
				showUploadBtn(true);
			if(offset>0 && uploadPhotoBtn.getVisibility()==View.VISIBLE && !dataLoading)
				showUploadBtn(false);
		}
	}
	
	/**
	 * Any running animation is cleared first; hiding waits for the fade's duration before setting
	 * GONE so the fade can finish.
	 */
	private void showUploadBtn(boolean show){
		uploadPhotoBtn.clearAnimation();
		if(show){
			uploadPhotoBtn.setVisibility(View.VISIBLE);
			uploadPhotoBtn.startAnimation(btnShowAnim);
		}else{
			uploadPhotoBtn.startAnimation(btnHideAnim);
			uploadPhotoBtn.postDelayed(new Runnable(){
				public void run() {
					uploadPhotoBtn.setVisibility(View.GONE);					
				}
			}, btnHideAnim.getDuration());
		}
	}
	
	/**
	 * About 100 ms after resume it queues the avatars and the views in photoViews for reloading,
	 * the latter with a loading placeholder, then reloads the photo strip.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try{
			postDelayed(new Runnable(){
				public void run() {
					ImageLoader ldr=new ImageLoader();
					if(userPhoto!=null){
						ldr.add((ImageView)headerView.findViewById(R.id.profile_ava), false, 0);
						ldr.add((ImageView)headerInfoView.findViewById(R.id.profile_ava), false, 0);
					}
					if(photoViews.size()>0)						
						for(ImageView iv:photoViews){
							iv.setImageResource(R.drawable.photo_loading_black);
							ldr.add(iv, false, 0);
						}
					ldr.start();
				}
			}, 100);
		}catch(Exception x){
			Log.w("vk", x);
		}
		((PhotoFeedView)findViewById(R.id.profile_photos_scroll)).loadImages();
	}
	
	/**
	 * Albums are fetched once and kept in photoAlbums; later calls open the picker with the stored
	 * list.
	 */
	private void showUploadPhotosDlg(){
		if(photoAlbums==null){
			new PhotosGetAlbums(wallID).setCallback(new PhotosGetAlbums.Callback(){
				public void success(Vector<PhotoAlbum> result) {
					photoAlbums=new ArrayList<PhotoAlbum>();
					photoAlbums.addAll(result);
					doShowUploadPhotosDlg();
				}
				public void fail(int ecode, String emsg) {
					Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(getContext()).exec(WallView.this);
		}else{
			doShowUploadPhotosDlg();
		}
	}
	
	/**
	 * Dialog positions match photoAlbums indexes; the chosen album id is stored in WallActivity
	 * before its upload box opens.
	 */
	private void doShowUploadPhotosDlg(){
		String[] items=new String[photoAlbums.size()];
		for(int i=0;i<photoAlbums.size();i++)
			items[i]=photoAlbums.get(i).title;
		new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				((WallActivity)getContext()).uploadAlbumID=photoAlbums.get(which).id;
				((WallActivity)getContext()).showUploadPhotoBox();
			}
		}).setTitle(R.string.select_album).show();
	}

	/**
	 * Users who are not friends get a request dialog with an optional message, friends get a
	 * delete confirmation, members of closed communities get a leave confirmation, members of open
	 * ones leave at once, and non-members join.
	 */
	public void addFriendDlg(){
		if(wallID>0){
			if(!isFriend()){
				TextView tv=new TextView(getContext());
				tv.setText(String.format(getResources().getString(female ? R.string.add_friend_explain_f : R.string.add_friend_explain_m), name[0]));
				final EditText msgField=new EditText(getContext());
				msgField.setHint(R.string.add_friend_msg);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.bottomMargin=Global.scale(7);
				tv.setLayoutParams(lp);
				LinearLayout ll=new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				// Padding is 7 display-density units vertically and twice that horizontally.
				int padding=(int)(7*Global.displayDensity);
				ll.setPadding(padding*2, padding, padding*2, padding);
				ll.addView(tv);
				ll.addView(msgField);
				
				AlertDialog alert=new AlertDialog.Builder(getContext()).setView(ll).setPositiveButton(R.string.add_friend_send_req, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						doAddFriend(msgField.getText().toString());
					}
				}).setNegativeButton(R.string.cancel, null).setTitle(R.string.profile_add_friend).create();
				alert.show();
			}else{
				new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.delete_friend)
				.setMessage(getResources().getString(R.string.delete_friend_confirm, name[2]))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						doDeleteFriend();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
			}
		}else{
			if(groupMember){
				if(groupClosed){
					new AlertDialog.Builder(getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.leave_group)
					.setMessage(R.string.leave_closed_group_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							doLeaveGroup();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
				}else{
					doLeaveGroup();
				}
			}else{
				doJoinGroup();
			}
		}
	}
	
	/**
	 * Leaves the community or withdraws a pending request; on success the join button returns, the
	 * leave panel hides, a withdrawn request resets the label, and the community is removed from
	 * GroupsCache.
	 */
	public void doLeaveGroup() {
		new GroupsLeave(-wallID).setCallback(new GroupsLeave.Callback(){
			public void success() {
				setButtonsVisibility(true, false, false);
				removeFriendPanel.setVisibility(View.GONE);
				if(groupRequest){
					Toast.makeText(getContext(), R.string.cancel_join_request_ok, Toast.LENGTH_SHORT).show();
					((TextView)headerView.findViewById(R.id.profile_write_message)).setText(R.string.join_group_closed);
					((TextView)headerInfoView.findViewById(R.id.profile_write_message)).setText(R.string.join_group_closed);
					groupRequest=false;
				}
				GroupsCache.remove(-wallID, getContext());
				groupMember=false;
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				
			}
		}).wrapProgress(getContext()).exec(WallView.this);
	}


	/**
	 * Joining a closed community only sends a request and switches the label to cancel it; joining
	 * an open one hides the buttons, shows the leave panel, adds the community to GroupsCache and
	 * broadcasts GROUPS_UPDATED.
	 */
	public void doJoinGroup() {
		new GroupsJoin(-wallID).setCallback(new GroupsJoin.Callback(){
			public void success() {
				if(groupClosed){
					Toast.makeText(getContext(), R.string.join_closed_group_sent, Toast.LENGTH_SHORT).show();
					((TextView)headerView.findViewById(R.id.profile_write_message)).setText(R.string.cancel_join_request);
					((TextView)headerInfoView.findViewById(R.id.profile_write_message)).setText(R.string.cancel_join_request);
					groupRequest=true;
				}else{
					setButtonsVisibility(false, false, false);
					removeFriendPanel.setVisibility(View.VISIBLE);
					Group group=new Group();
					group.id=-wallID;
					group.isAdmin=isAdmin;
					group.isClosed=groupClosed;
					group.name=name[0];
					group.type=groupType;
					GroupsCache.add(group, getContext());
					groupMember=true;
					getContext().sendBroadcast(new Intent("com.syvitix.android.GROUPS_UPDATED"));
				}
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				
			}
		}).wrapProgress(getContext()).exec(WallView.this);
	}


	/**
	 * On success the add button returns, the panel hides, and the user is removed from
	 * Global.friends, Global.friendHints and FriendsCache; exceptions in this update are caught
	 * and logged.
	 */
	public void doDeleteFriend(){
		new FriendsDelete(wallID).setCallback(new FriendsDelete.Callback(){
			public void success(int uid, int result) {
				try {
					setButtonsVisibility(info.containsKey("_can_write_msg"), true, false);
					removeFriendPanel.setVisibility(View.GONE);
					Toast.makeText(getContext(), getResources().getString(female ? R.string.friend_deleted_f : R.string.friend_deleted_m, WallView.this.name[0]), Toast.LENGTH_LONG)
							.show();
					// Stops right after the removal so the loop does not continue over a
					// collection it has just changed.
					for (UserProfile p: Global.friends) {
						if (p.uid == wallID) {
							Global.friends.remove(p);
							break;
						}
					}
					int index = -1;
					for (int i = 0; i < Global.friendHints.length; i++) {
						if (Global.friendHints[i] == wallID) {
							index = i;
							break;
						}
					}
					// only drop the hint when the friend is actually in the list
					if (index >= 0) {
						// Builds a one-shorter copy without the hint: [5,9,7] with 9 at index 1
						// copies [5], then [7], giving [5,7].
						int[] hints = new int[Global.friendHints.length - 1];
						System.arraycopy(Global.friendHints, 0, hints, 0, index);
						System.arraycopy(Global.friendHints, index + 1, hints, index, Global.friendHints.length - index - 1);
						Global.friendHints = hints;
					}
					FriendsCache.remove(wallID, getContext());
				} catch (Exception x) {
					Log.w("vk", x);
				}
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(WallView.this);
	}
	
	/**
	 * Sends a friends.add request with the optional message; response 1 means request sent, 2
	 * accepted and 4 already sent, and other values keep the plain "ok" text.
	 */
	public void doAddFriend(String msg){
		new APIRequest("friends.add")
		.param("uid", wallID)
		.param("text", msg)
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject resp) {
				String msg="ok";
				try{
					int rs=resp.getInt("response");
					if(rs==1)
						msg=String.format(getResources().getString(female ? R.string.add_friend_sent_f : R.string.add_friend_sent_m), WallView.this.name[0]);
					if(rs==2)
						msg=getResources().getString(R.string.add_friend_accepted);
					if(rs==4)
						msg=getResources().getString(R.string.add_friend_already_sent);
				}catch(Exception x){
				}
				Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
				UserProfile up = new UserProfile();
				up.uid = wallID;
				up.firstName = name[0].split(" ", 2)[0];
				up.lastName = name[0].split(" ", 2)[1];
				up.fullName = name[0];
				up.photo = userPhoto;
			}
			public void fail(int ecode, String emsg) {
				String msg=getResources().getString(R.string.add_friend_error);
				// Error code 176 shows add_friend_disallowed; other failures show the generic
				// add-friend error.
				if(ecode==176)
					msg=getResources().getString(R.string.add_friend_disallowed);
				Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
			}
		})
		.wrapProgress(getContext())
		.exec(WallView.this);
	}
	
	/**
	 * Hides the upload prompt and reloads both avatar copies from the new URL.
	 */
	public void setUserPhoto(String pUrl){
		if(uploadPhotoBtn!=null)
			showUploadBtn(false);
		userPhoto=pUrl;
		headerView.findViewById(R.id.profile_ava).setTag(pUrl);
		headerInfoView.findViewById(R.id.profile_ava).setTag(pUrl);
		new ImageLoader().add((ImageView)headerView.findViewById(R.id.profile_ava), false, 0)
		.add((ImageView)headerInfoView.findViewById(R.id.profile_ava), false, 0)
		.start();
	}
	
	private void call(){
		Intent intent = new Intent(getContext(), CallActivity.class);
		intent.putExtra("uid", wallID);
		intent.putExtra("user_name", name[0]);
		intent.putExtra("user_photo", userPhoto);
		getContext().startActivity(intent);
	}

	/**
	 * Sets the message, add and call buttons on both header copies, hides the button row when all
	 * three are off, and switches to a voice icon when video calls are unsupported.
	 */
	private void setButtonsVisibility(boolean msg, boolean add, boolean call) {
		headerView.findViewById(R.id.profile_btns_wrap).setVisibility(msg || add || call?View.VISIBLE:View.GONE);
		headerInfoView.findViewById(R.id.profile_btns_wrap).setVisibility(msg || add || call ? View.VISIBLE : View.GONE);
		headerView.findViewById(R.id.profile_add_friend).setVisibility(add?View.VISIBLE:View.GONE);
		headerView.findViewById(R.id.profile_write_message).setVisibility(msg?View.VISIBLE:View.GONE);
		headerView.findViewById(R.id.profile_call).setVisibility(call?View.VISIBLE:View.GONE);
		headerInfoView.findViewById(R.id.profile_add_friend).setVisibility(add?View.VISIBLE:View.GONE);
		headerInfoView.findViewById(R.id.profile_write_message).setVisibility(msg?View.VISIBLE:View.GONE);
		headerInfoView.findViewById(R.id.profile_call).setVisibility(call?View.VISIBLE:View.GONE);
		if(call && !Global.supportsVoipVideo){
			((ImageView)headerInfoView.findViewById(R.id.profile_call)).setImageResource(R.drawable.ic_call_voice);
			((ImageView)headerView.findViewById(R.id.profile_call)).setImageResource(R.drawable.ic_call_voice);
		}
	}

	/**
	 * groupType is -1 for users, and 0, 1 or 2 for a community, event or page.
	 */
	public interface OnDataLoadedListener{
		void onDataLoaded(String[] name, String photo, String subtext, boolean online, boolean canWrite, boolean isAdmin, int[] counters, int groupType);
	}
	
	/**
	 * Delegates count and rows to NewsAdapter unchanged.
	 */
	protected class WallAdapter extends NewsAdapter{
		protected WallAdapter(){
			super();
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public View getView(int position, View cview, ViewGroup group) {
			return super.getView(position, cview, group);
		}
	}
	
	/**
	 * Reports one photo item per loaded news entry.
	 */
	protected class WallPhotosAdapter extends NewsPhotosAdapter{
		protected WallPhotosAdapter(){
			super();
		}
		
		@Override
		public int getItemCount() {
			return news.size();
		}
	}
	
	/**
	 * Finds the photo with this id through photos and returns its view's bitmap when that view
	 * holds a BitmapDrawable, or null otherwise.
	 */
	public Bitmap getPhotoByID(int pid){
		for(int i=0;i<photoViews.size();i++){
			if(photos.get(i).id==pid){
				Drawable d=photoViews.get(i).getDrawable();
				if(d!=null && d instanceof BitmapDrawable){
					return ((BitmapDrawable)d).getBitmap();
				}
			}
		}
		return null;
	}
}
