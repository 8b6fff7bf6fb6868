package com.syvitix.android;

import android.content.Context;
import android.view.View;

import com.syvitix.android.api.VideoFile;

/**
 * A video: image is its preview, which the caller loads into the view's R.id.video_preview.
 */
public class VideoAttachment extends Attachment {
	public String image;
	public int duration, oid, vid;
	public String title, accessKey;

	public VideoAttachment(){}

	public VideoAttachment(VideoFile f){
		image=f.urlThumb;
		duration=f.duration;
		oid=f.oid;
		vid=f.vid;
		title=f.title;
		accessKey=f.accessKey;
	}

	@Override
	public View getViewForList(Context context){
		VideoAttachView v=(VideoAttachView)View.inflate(context, R.layout.attach_video, null);
		v.video=this;
		return v;
	}
}
