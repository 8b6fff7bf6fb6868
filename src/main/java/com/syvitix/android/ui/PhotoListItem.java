package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.syvitix.android.R;

/**
 * A cell of PhotoListView's grid: a square thumbnail, cropped to fill the cell below its top
 * padding; reset() shows the loading placeholder until the bitmap arrives.
 */
public class PhotoListItem extends ImageView {
	private Bitmap bitmap;

	public PhotoListItem(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
		reset();
	}

	public void setBitmap(Bitmap b){
		bitmap=b;
		setImageBitmap(b);
	}

	/** As setBitmap, fading the picture in. */
	public void setBitmapAnimated(Bitmap b){
		setBitmap(b);
		AlphaAnimation anim=new AlphaAnimation(0, 1);
		anim.setDuration(200);
		startAnimation(anim);
	}

	public Bitmap getBitmap(){
		return bitmap;
	}

	public void reset(){
		bitmap=null;
		setImageResource(R.drawable.photo_loading_black);
	}
}
