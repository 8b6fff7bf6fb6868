/*
 * Shows a photo list for either an album (the "aid" and "oid" extras) or a type and "uid", and
 * lets allowed users add photos to the album. onCreate configures the PhotoListView from the
 * intent, adds a plus button and registers a receiver for ACTION_PHOTO_ADDED. The button leads
 * through showPhotoDialog to startCamera or startGallery. onActivityResult then passes the chosen
 * image to SendSinglePhotoActivity. tempPhotoURI links startCamera to onActivityResult and
 * survives recreation through the saved state.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Activity containing PhotoListView for showing photo list
 */
public class PhotoListActivity extends CustomTitleActivity{
	
	/**
	 * Broadcast action whose "photo" extra is appended to the list when its "aid" matches this
	 * screen's "aid".
	 */
	public static final String ACTION_PHOTO_ADDED="com.syvitix.android.PHOTO_ADDED";
	
	private final int CAMERA_RESULT=1;
	private final int GALLERY_RESULT=2;
    /**
     * Row inserted into MediaStore before the camera starts, so the camera has a target to write
     * into; saved in onSaveInstanceState.
     */
    private Uri tempPhotoURI;
    private PhotoListView view;

    
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null)
			tempPhotoURI=savedInstanceState.getParcelable("tempPhotoURI");
		setTitle(getIntent().getStringExtra("title"));
		view=new PhotoListView(this);
		setContentView(view);
		// "aid" wins over "type"; if neither extra is present, onActivate runs on an unconfigured
		// view.
		if(getIntent().hasExtra("aid")){
			view.setAlbum(getIntent().getIntExtra("oid", 0), getIntent().getIntExtra("aid", 0));
		}else if(getIntent().hasExtra("type")){
			view.setType(getIntent().getIntExtra("type", 0), getIntent().getIntExtra("uid", 0));
		}
		view.onActivate();
		
		// The add button appears only for an album whose "oid" equals Global.uid, or when the
		// caller passes "can_add".
		if(getIntent().hasExtra("aid") && (getIntent().getIntExtra("oid", 0)==Global.uid || getIntent().hasExtra("can_add"))){
			ImageView btnPost=new ImageView(this);
			btnPost.setImageResource(R.drawable.ic_btn_plus);
			LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(-2, -2);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			bparams.rightMargin=Global.scale(3.0F);
			btnPost.setLayoutParams(bparams);
			
			btnPost.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					showPhotoDialog();
				}
			});
			addViewAtRight(btnPost);
		}
		
		try{
		if(getIntent().hasExtra("aid")){
			IntentFilter filter=new IntentFilter();
			filter.addAction(ACTION_PHOTO_ADDED);
			// Registered only for album screens; onDestroy always unregisters and swallows the
			// exception thrown when nothing was registered.
			registerReceiver(receiver, filter, "su.ynd.vk2.permission.ACCESS_DATA", null);
		}}catch(Exception x){}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Deactivation is delayed by 300 ms, while onResume reactivates at once.
		view.postDelayed(new Runnable(){
			public void run(){
				view.onDeactivate();
			}
		}, 300);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		view.onActivate();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			unregisterReceiver(receiver);
		}catch(Exception x){}
	}
	
	private void showPhotoDialog(){
		PackageManager pm=getPackageManager();
		// On SDK 5 or later with no camera feature, the menu is skipped and the gallery opens
		// directly; older SDKs always get the menu.
		if(Integer.parseInt(Build.VERSION.SDK)>=5 && !Global.hasSysFeature(pm, "android.hardware.camera")){
			startGallery();
		}else{
			new AlertDialog.Builder(this)
			.setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dlg, int v){
					// Index 0 maps to camera and 1 to gallery, so this must match the order of
					// R.array.photo_menu.
					switch(v){
					case 0:
						startCamera();
						break;
					case 1:
						startGallery();
						break;
					}	
				}
			})
			.setTitle(R.string.add_photo_title)
			.show();
		}
	}
	
	public void startCamera(){
		try{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "tmp");
	    // If the insert or the launch throws, only a toast is shown and no result arrives.
	    tempPhotoURI=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent camIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoURI);
		startActivityForResult(camIntent, CAMERA_RESULT);
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putParcelable("tempPhotoURI", tempPhotoURI);
	}
	
	public void startGallery(){
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, GALLERY_RESULT);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data){
		if(resultCode==RESULT_OK){
			Uri path=null;
			// The gallery returns its URI in data, while the camera result uses the URI stored
			// before launch.
			if(reqCode==GALLERY_RESULT)
				path=data.getData();
			if(reqCode==CAMERA_RESULT)
				path=tempPhotoURI;
			if(path==null) return;
			HashMap<String,String> obj=new HashMap<String,String>();
			obj.put("aid", getIntent().getIntExtra("aid", 0)+"");
			// A negative "oid" is sent as a positive "gid": an "oid" of -25 becomes "25".
			if(getIntent().getIntExtra("oid", 0)<0)
				obj.put("gid", -getIntent().getIntExtra("oid", 0)+"");
			Intent i=new Intent(this, SendSinglePhotoActivity.class);
			i.putExtra("file", path);
			i.putExtra("req_params", obj);
			// The default here is Global.uid, so a missing "oid" counts as the user's own album
			// and shows the hint.
			if(getIntent().getIntExtra("oid", Global.uid)==Global.uid)
				i.putExtra("show_hint", true);
			startActivity(i);
		}
	}

	private BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int aid=intent.getIntExtra("aid", 0);
			// An "aid" missing on either side defaults to 0, so two missing values match each
			// other.
			if(aid==getIntent().getIntExtra("aid", 0)){
				Photo ph=intent.getParcelableExtra("photo");
				view.appendList(ph);
			}
		}
	};
}
