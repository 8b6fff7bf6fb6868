package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The view of a video attachment (layout attach_video): its preview with a play sign over it.
 */
public class VideoAttachView extends FrameLayout {

	public VideoAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setImageBitmap(Bitmap b){
		((ImageView)findViewById(R.id.video_preview)).setImageBitmap(b);
	}
}
