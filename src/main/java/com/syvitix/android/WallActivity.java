/*
 * Shows the wall of one owner ID, with a photos view stacked in the same frame and switched by
 * title-bar tabs. onCreate takes the ID from an extra, a URI path or a content-provider row,
 * builds both views, starts the first load and listens for post and photo broadcasts. Those
 * broadcasts update this wall and the cached wall of the signed-in user. Picking a photo by camera
 * or gallery ends in onActivityResult. There uploadAlbumID decides whether the photo becomes the
 * profile photo or goes to an album.
 */
package com.syvitix.android;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.PhotosGetAll;
import com.syvitix.android.cache.UserWallCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class WallActivity extends CustomTitleActivity{
	protected String userName, userPhoto;
	private WallView wallView;
	private ProfilePhotosView photosView;
	private ImageView infoBtn;
	private TitleBarButton writeBtn;
	/**
	 * currentTab is 0 for the wall and 1 for photos; it starts at 0, matching the views' initial
	 * visibility.
	 */
	private int wallID, currentTab;
	/**
	 * Zero means the next picked photo is uploaded as the profile photo; any other value is sent
	 * as the album "aid". showProfilePhotoBox resets it to 0, while showUploadPhotoBox keeps
	 * whatever a caller set.
	 */
	public int uploadAlbumID;
	/**
	 * MediaStore row the camera writes into. It is saved in the instance state so the URI is still
	 * known if the activity is recreated before the camera returns.
	 */
	private Uri tempPhotoURI;
	private final int CAMERA_RESULT = 1, GALLERY_RESULT = 2;
	/**
	 * loaded blocks tab and info switching until the first data arrives; showProfile is true while
	 * the wall view shows profile info instead of posts.
	 */
	private boolean showProfile = false, loaded=false;
	
	/**
	 * Actions handled by receiver below; senders must hold the permission given at registration.
	 */
	public static final String ACTION_NEW_POST_BROADCAST="com.syvitix.android.NEW_POST_ADDED",
			ACTION_POST_DELETED_BROADCAST="com.syvitix.android.POST_DELETED",
			ACTION_POST_UPDATED_BROADCAST="com.syvitix.android.POST_UPDATED",
			ACTION_POST_REPLACED_BROADCAST="com.syvitix.android.POST_REPLACED",
			ACTION_USER_PHOTO_CHANGED="com.syvitix.android.USER_PHOTO_CHANGED";
	
	public WallActivity() {
		uploadAlbumID=0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null)
			tempPhotoURI=savedInstanceState.getParcelable("tempPhotoURI");
		
		// Starts from the stored "uid" (0 if absent); the intent branches below override it.
		wallID=getSharedPreferences((String)null, MODE_PRIVATE).getInt("uid", 0);
		if(getIntent().hasExtra("wall_id")){
			wallID=getIntent().getIntExtra("wall_id", Global.uid);
		}else if(getIntent().getData()!=null && getIntent().getData().getScheme().equals("vkontakte")){
			// The path after the leading slash is the numeric ID, e.g. "/123" gives 123 and "/-5"
			// gives -5.
			wallID=Integer.parseInt(getIntent().getData().getPath().substring(1));
		}else if(getIntent().getData()!=null && getIntent().getData().getScheme().equals("content")){
			Cursor c=null;
			try{
				// Reads the ID from column "data1" of the first row; any exception leaves the
				// stored ID in place.
				c=getContentResolver().query(getIntent().getData(), new String[]{"data1"}, null, null, null);
				c.moveToFirst();
				wallID=c.getInt(c.getColumnIndex("data1"));
			}catch(Exception x){
			}finally{
				if(c!=null) c.close();
			}
		}
		// The same check recurs in onCreate and toggleInfo. The tabbed title is used when there is
		// no parent, "force_tabs" is set, or a tablet parent hosts a non-root tab, and only for
		// positive IDs.
		if(getParent()==null || getIntent().hasExtra("force_tabs") || (getParent() instanceof TabletMainActivity && !getIntent().hasExtra("_tab_root"))){
			if(wallID>0)
				customTitleResID=R.layout.window_title_wall;
		}
		wallView=new WallView(this, wallID);
		photosView=new ProfilePhotosView(this, wallID);
		photosView.setVisibility(View.GONE);
		
		FrameLayout l=new FrameLayout(this);
		l.addView(wallView);
		l.addView(photosView);
		setContentView(l);
		impl.initGlobal();
		
		if(wallID<0)
			((TextView)findViewById(R.id.title_text_view)).setText("");
		
		wallView.setOnDataLoadedListener(new WallView.OnDataLoadedListener() {
			// _userName[1], when present, names the photos view, and counts[1]==0 hides the
			// user-photos section. labelID -1 keeps the title; 1 shows the event title, 2 the
			// public title, and any other value the group title, faded in over 200 ms.
			public void onDataLoaded(String[] _userName, String photo, String status, boolean isFriend, boolean canPost, boolean _isAdmin, int[] counts, int labelID) {
				loaded=true;
				if(_userName.length>1)
					photosView.setUserName(_userName[1]);
				if(counts[1]==0)
					photosView.setShowUserPhotos(false);
				if(labelID!=-1){
					int _l=R.string.title_group;
					if(labelID==1)
						_l=R.string.title_event;
					if(labelID==2)
						_l=R.string.title_public;
					((TextView)findViewById(R.id.title_text_view)).setText(_l);
					AlphaAnimation aa=new AlphaAnimation(0, 1);
					aa.setDuration(200);
					findViewById(R.id.title_text_view).startAnimation(aa);
				}
			}
		});
		wallView.loadInitial();
		
		IntentFilter filter=new IntentFilter();
		filter.addAction(ACTION_NEW_POST_BROADCAST);
		  filter.addAction(ACTION_POST_DELETED_BROADCAST);
		  filter.addAction(ACTION_POST_UPDATED_BROADCAST);
		  filter.addAction(ACTION_POST_REPLACED_BROADCAST);
		  filter.addAction(ACTION_USER_PHOTO_CHANGED);
		// Unregistered in onDestroy.
		registerReceiver(receiver, filter, "su.ynd.vk2.permission.ACCESS_DATA", null);
		
		if(getParent()==null || getIntent().hasExtra("force_tabs") || (getParent() instanceof TabletMainActivity && !getIntent().hasExtra("_tab_root"))){
			if(wallID>0){
				findViewById(R.id.profile_tab_info).setSelected(true);
				findViewById(R.id.profile_tab_info).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switchTab(0);
					}
				});
				findViewById(R.id.profile_tab_photos).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switchTab(1);
					}
				});
			}
		}
		
		// Title-bar button that toggles profile info through toggleInfo.
		infoBtn=new ImageView(this);
		infoBtn.setImageResource(R.drawable.ic_profile_more);
		LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		bparams.gravity=Gravity.CENTER_VERTICAL;
		infoBtn.setLayoutParams(bparams);
		addViewAtRight(infoBtn);
		infoBtn.setScaleType(ImageView.ScaleType.CENTER);
		View.OnClickListener listener=new View.OnClickListener() {

			public void onClick(View v) {
				toggleInfo();
			}
		};
	      infoBtn.setOnClickListener(listener);
	}

	private void switchTab(int tab){
		// A repeat tap on the current tab is ignored unless profile info is showing, so tapping
		// the wall tab then returns to posts.
		if(!loaded || (tab==currentTab && !showProfile))
			return;
		findViewById(R.id.profile_tab_info).setSelected(tab==0);
		findViewById(R.id.profile_tab_photos).setSelected(tab==1);
		infoBtn.setSelected(false);
		showProfile=false;
		// The hidden view is paused and the shown one resumed, so only one view is active.
		if(tab==0){
			wallView.setVisibility(View.VISIBLE);
				wallView.onResume();
			wallView.showProfileInfo(false);
			photosView.setVisibility(View.GONE);
			photosView.onPause();
		}
		if(tab==1){
			wallView.setVisibility(View.GONE);	
			wallView.onPause();
			photosView.setVisibility(View.VISIBLE);
			photosView.onResume();
		}
		currentTab=tab;
	}
	
	void toggleInfo(){
		if(!loaded)
			return;
		// Turning info on first forces the wall tab, which clears showProfile; the flip below then
		// sets it. Trace from the photos tab: switchTab(0) shows the wall, showProfile becomes
		// true, and the wall tab is deselected.
		if(!showProfile)
			switchTab(0);
		showProfile=!showProfile;
		infoBtn.setSelected(showProfile);
		wallView.showProfileInfo(showProfile);
		if(getParent()==null || getIntent().hasExtra("force_tabs") || (getParent() instanceof TabletMainActivity && !getIntent().hasExtra("_tab_root"))){
			if(wallID>0){
				findViewById(R.id.profile_tab_info).setSelected(!showProfile);
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Only the wall view gets lifecycle calls here; the photos view is paused and resumed by
		// switchTab.
		wallView.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		wallView.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	/**
	 * position is a photo ID matched in openPhoto. With an empty cached list, photos that carry
	 * full URLs seed that list directly; otherwise the first 100 are fetched behind a progress
	 * wrapper. A non-empty list is reused with its stored total.
	 */
	public void onOpenPhoto(int position, ArrayList<Photo> ph, int total, View v){
		Vector<Photo> photos=photosView.getAllPhotosList();
		if(photos.size()==0 && ph.get(0).fullURL!=null){
			Vector<Photo> ph1=new Vector<Photo>();
			for(Photo p:ph)
				ph1.add(p);
			photosView.setAllPhotosList(ph1, total);
			openPhoto(position, ph1, total, v);
		}else if(photos.size()==0){
			new PhotosGetAll(wallID, 0, 100).setCallback(new PhotosGetAll.Callback(){
				public void success(int total, Vector<Photo> photos) {
					openPhoto(position, photos, total,v);
					photosView.setAllPhotosList(photos, total);
				}
				public void fail(int ecode, String emsg) {
					Toast.makeText(WallActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(this).exec(this);
		}else{
			openPhoto(position, photos, photosView.getAllPhotosTotal(), v);
		}
	}
	
	private void openPhoto(int position, Vector<Photo> photos, int total, View v){
		// index stays 0 when no ID matches. Example: IDs [7, 9, 12] and position 9 give index 1.
		int index=0;
		Photo[] _photos=new Photo[photos.size()];
		for(int i=0;i<photos.size();i++){
			if(photos.elementAt(i).id==position)
				index=i;
			_photos[i]=photos.elementAt(i);
		}
		Intent intent=new Intent(this, PhotoViewerActivity.class);
		intent.putExtra("photo_list", _photos);
		intent.putExtra("photo_index", index);
		intent.putExtra("list_type", 2);
		intent.putExtra("list_uid", wallID);
		intent.putExtra("list_total", total);
		intent.putExtra("username", userName);
		intent.putExtra("userphoto", userPhoto);
		intent.putExtra("incomplete", true);
		// A thumbnail is passed only when the full image is already cached and the wall view still
		// has a bitmap for this ID.
		if(ImageCache.isInCache(_photos[index].fullURL)){
			Bitmap bmp=wallView.getPhotoByID(position);
			if(bmp!=null)
				intent.putExtra("thumb", bmp);
		}
		if(Build.VERSION.SDK_INT>=16){
			// The viewer scales up from a box one fifth of the screen, centred on the tapped view.
			// Example: width 1080 gives iw 216, so a 300-wide view starts at x 150-108=42.
			int iw=getResources().getDisplayMetrics().widthPixels/5;
			int ih=getResources().getDisplayMetrics().heightPixels/5;
			ActivityOptions opts=ActivityOptions.makeScaleUpAnimation(v, v.getWidth()/2-iw/2, v.getHeight()/2-ih/2, iw, ih);
			startActivity(intent, opts.toBundle());
		}else{
			startActivity(intent);
		}
	}
	
	public void openPhotoPage(int page){
		photosView.setPage(page);
		switchTab(1);
	}
	
	public void showProfilePhotoBox(){
		uploadAlbumID=0;
		PackageManager pm=getPackageManager();
		// On SDK 5 and later with no camera, the gallery opens directly. Otherwise menu item 0
		// opens the camera and 1 the gallery.
		if(Integer.parseInt(android.os.Build.VERSION.SDK)>=5 && !Global.hasSysFeature(pm, "android.hardware.camera")){
			startGallery();
		}else{
			(new AlertDialog.Builder(this)).setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						startCamera();
						break;
					case 1:
						startGallery();
					}
				}
			}).setTitle(R.string.change_profile_photo).show();
		}
	}
	
	public void showUploadPhotoBox(){
		PackageManager pm=getPackageManager();
		// Same camera-or-gallery choice as the profile box, but uploadAlbumID is left unchanged.
		if(Integer.parseInt(android.os.Build.VERSION.SDK)>=5 && !Global.hasSysFeature(pm, "android.hardware.camera")){
			startGallery();
		}else{
			(new AlertDialog.Builder(this)).setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						startCamera();
						break;
					case 1:
						startGallery();
					}
				}
			}).setTitle(R.string.add_photo_title).show();
		}
	}
	
	public void startCamera(){
		try{
			// Inserting a row titled "tmp" yields the URI the camera fills with the full image;
			// any failure shows the error toast instead.
			ContentValues values=new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "tmp");
			tempPhotoURI=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent camIntent=new Intent("android.media.action.IMAGE_CAPTURE");
			camIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, tempPhotoURI);
			startActivityForResult(camIntent, CAMERA_RESULT);
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Restored in onCreate so a camera result can still find its file.
		outState.putParcelable("tempPhotoURI", tempPhotoURI);
	}
	
	public void startGallery(){
		Intent i=new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, GALLERY_RESULT);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent _data) {
		// Non-OK results are ignored. Request 200 carries new status text and is handled whatever
		// uploadAlbumID holds.
		if(resultCode==RESULT_OK){
			if(uploadAlbumID==0){
				if(reqCode==GALLERY_RESULT){
					uploadProfilePhoto(_data.getData());
				}
				if(reqCode==CAMERA_RESULT){
					uploadProfilePhoto(tempPhotoURI);
				}
			}else{
				if(reqCode==GALLERY_RESULT){
					uploadAlbumPhoto(_data.getData());
				}
				if(reqCode==CAMERA_RESULT){
					uploadAlbumPhoto(tempPhotoURI);
				}
			}
			if(reqCode==200){
				wallView.setStatus(_data.getStringExtra("status"));
			}
		}
	}
	
	public void addToAllPhotos(List<Photo> photos, int total){
		photosView.setAllPhotosList(photos, total);
	}
	
	public void uploadProfilePhoto(Uri photoURI){
		Intent intent=new Intent(this, UploaderService.class);
		// Type 6 with the URI as a string hands the upload to the service.
		intent.putExtra("type", 6);
		intent.putExtra("file", photoURI.toString());
		startService(intent);
	}
	
	public void uploadAlbumPhoto(Uri photoURI){
		// The album ID travels as "aid" in the request params for the send screen.
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("aid", String.valueOf(uploadAlbumID));
		Intent intent0=new Intent(this, SendSinglePhotoActivity.class);
		intent0.putExtra("file", photoURI);
		intent0.putExtra("req_params", params);
		intent0.putExtra("show_hint", true);
		startActivity(intent0);
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		// Each action may touch two targets. The signed-in user's cached wall changes when the
		// owner equals Global.uid, and this wall view changes when the owner equals wallID.
		public void onReceive(Context context, Intent intent) {
			if(ACTION_NEW_POST_BROADCAST.equals(intent.getAction())){
				NewsEntry post=(NewsEntry) intent.getParcelableExtra("entry");
				if(post.ownerID==wallID){
					wallView.prepend(post);
				}
			}
			if(ACTION_POST_DELETED_BROADCAST.equals(intent.getAction())){
				if(intent.getIntExtra("owner_id", 0)==Global.uid)
					UserWallCache.remove(intent.getIntExtra("post_id", 0), context);
				if(intent.getIntExtra("owner_id", 0)==wallID)
					wallView.remove(0, intent.getIntExtra("post_id", 0));
			}
			if(ACTION_POST_UPDATED_BROADCAST.equals(intent.getAction())){
				if(intent.getIntExtra("owner_id", 0)==Global.uid)
					UserWallCache.update(WallActivity.this, 0, intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false));
				if(intent.getIntExtra("owner_id", 0)==wallID)
					wallView.update(0, intent.getIntExtra("post_id", 0), intent.getIntExtra("likes", 0), intent.getIntExtra("comments", 0), intent.getBooleanExtra("liked", false));
			}
			if(ACTION_POST_REPLACED_BROADCAST.equals(intent.getAction())){
				NewsEntry post=(NewsEntry) intent.getParcelableExtra("entry");
				if(post.ownerID==Global.uid){
					// A replaced post is removed and re-added so the cache holds the new copy.
					UserWallCache.remove(post.postID, context);
					UserWallCache.add(post, context);
				}
				if(post.ownerID==wallID){
					wallView.replace(post);
				}
			}
			if(ACTION_USER_PHOTO_CHANGED.equals(intent.getAction())){
				// A photo change applies when this is the signed-in user's wall or wallID is 0. It
				// is also kept in userPhoto so later photo-viewer intents carry it.
				if(wallID==0 || wallID==Global.uid)
					wallView.setUserPhoto(userPhoto=intent.getStringExtra("photo"));
			}
		};
	};
}
