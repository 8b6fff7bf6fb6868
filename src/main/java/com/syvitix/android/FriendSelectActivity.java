/*
 * Lists every entry of Global.friends as a tappable row in a scrolling column. Each row shows a
 * photo and a name, and one ImageLoader queues all the photos. A tap returns the chosen friend to
 * the caller as the "profile" extra with RESULT_OK, then closes the screen.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FriendSelectActivity extends CustomTitleActivity implements View.OnClickListener{
	LinearLayout layout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView scroll=new ScrollView(this);
		scroll.setBackgroundColor(0xffffffff);
		
		layout=new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(layout);
		
		setContentView(scroll);
		
		ImageLoader loader=new ImageLoader();
		for(int i=0;i<Global.friends.size();i++){
			View v=View.inflate(this, R.layout.friend_list_item, null);
			// The first row gets its own highlight background so the top of the list is drawn
			// differently.
			v.setBackgroundResource(i==0 ? R.drawable.highlight_first : R.drawable.highlight);
			ImageView img=(ImageView) v.findViewById(R.id.flist_item_photo);
			// The photo value goes into the image's tag before the image is queued, and the loader
			// starts only after every row has been added.
			img.setTag(Global.friends.elementAt(i).photo);
			TextView text=(TextView) v.findViewById(R.id.flist_item_text);
			text.setText(Global.friends.elementAt(i).fullName);
			loader.add(img, false, 0);
			// The row's tag holds the friend object, which onClick casts to Parcelable to put it
			// into the result.
			v.setTag(Global.friends.elementAt(i));
			v.setOnClickListener(this);
			layout.addView(v);
		}
		loader.start();
	}

	public void onClick(View v) {
		Intent intent=new Intent();
		intent.putExtra("profile", (Parcelable)v.getTag());
		setResult(RESULT_OK, intent);
		finish();
	}

}
