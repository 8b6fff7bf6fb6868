package com.syvitix.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Activity containing VideoListView for the videos of "uid" ("type" 0) or those the user is on
 * (1). The title's playlist button picks an album of the user's videos. With "select", a tapped
 * video is returned as the result ("video") instead of opened.
 */
public class VideoListActivity extends CustomTitleActivity {
	private VideoListView view;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(R.string.videos);
		int type=getIntent().getIntExtra("type", VideoListView.TYPE_USER);
		view=new VideoListView(this, getIntent().getIntExtra("uid", Global.uid), type);
		view.selectMode=getIntent().hasExtra("select");
		setContentView(view);
		if(type==VideoListView.TYPE_USER){
			ImageView btn=new ImageView(this);
			btn.setImageResource(R.drawable.ic_title_playlist);
			LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(-2, -2);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			bparams.rightMargin=Global.scale(3.0F);
			btn.setLayoutParams(bparams);
			btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					view.showAlbums();
				}
			});
			addViewAtRight(btn);
		}
	}
}
