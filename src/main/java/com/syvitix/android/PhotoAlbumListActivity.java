package com.syvitix.android;

import android.os.Bundle;

/**
 * Activity containing PhotoAlbumsView for showing the albums of "uid" (the left menu's Photos
 * and a profile's albums counter).
 */
public class PhotoAlbumListActivity extends CustomTitleActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		PhotoAlbumsView view=new PhotoAlbumsView(this, getIntent().getIntExtra("uid", Global.uid));
		setContentView(view);
		view.onActivate();
	}
}
