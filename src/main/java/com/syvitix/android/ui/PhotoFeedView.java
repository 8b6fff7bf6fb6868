package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvitix.android.Global;
import com.syvitix.android.ImageLoader;
import com.syvitix.android.Photo;
import com.syvitix.android.R;
import com.syvitix.android.WallActivity;

import java.util.ArrayList;

/**
 * The photo strip of a profile header (layout profile_header2): the thumbnails of the wall's
 * latest photos in a row that scrolls sideways; a tap opens the photo in the viewer through
 * WallActivity.onOpenPhoto, with the whole strip and the total photo count.
 */
public class PhotoFeedView extends HorizontalScrollView implements View.OnClickListener {
	private LinearLayout strip;
	private ArrayList<Photo> photos=new ArrayList<Photo>();
	private int total;

	public PhotoFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		strip=new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		strip.setPadding(Global.scale(4), Global.scale(4), Global.scale(4), Global.scale(4));
		addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** wallID is the owner of the photos; total, the count of all of them. */
	public void init(ArrayList<Photo> ph, int wallID, int total){
		photos=ph;
		this.total=total;
		strip.removeAllViews();
		for(int i=0;i<ph.size();i++){
			ImageView iv=new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageResource(R.drawable.photo_loading);
			iv.setTag(ph.get(i).thumbURL);
			iv.setOnClickListener(this);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Global.scale(72), LinearLayout.LayoutParams.MATCH_PARENT);
			lp.rightMargin=Global.scale(4);
			strip.addView(iv, lp);
		}
	}

	/** Fetches the thumbnails (ImageLoader: each view's tag is its URL). */
	public void loadImages(){
		ImageLoader ldr=new ImageLoader();
		for(int i=0;i<strip.getChildCount();i++)
			ldr.add((ImageView)strip.getChildAt(i), false, 0);
		ldr.start();
	}

	public void onClick(View v){
		((WallActivity)getContext()).onOpenPhoto(photos.get(strip.indexOfChild(v)).id, photos, total, v);
	}
}
