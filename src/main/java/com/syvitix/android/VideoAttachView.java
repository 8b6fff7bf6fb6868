package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvitix.android.api.VideoFile;

/**
 * The view of a video attachment (layout attach_video): its preview with a play sign over it; a
 * tap plays the video (VideoAttachment sets it).
 */
public class VideoAttachView extends FrameLayout {
	VideoAttachment video;

	public VideoAttachView(Context context, AttributeSet attrs){
		super(context, attrs);
		setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				VideoFile f=new VideoFile();
				f.duration=video.duration;
				f.oid=video.oid;
				f.vid=video.vid;
				f.title=video.title;
				f.accessKey=video.accessKey;
				Intent intent=new Intent(getContext(), NewVideoPlayerActivity.class);
				intent.putExtra("file", f);
				getContext().startActivity(intent);
			}
		});
	}

	public void setImageBitmap(Bitmap b){
		((ImageView)findViewById(R.id.video_preview)).setImageBitmap(b);
	}
}
