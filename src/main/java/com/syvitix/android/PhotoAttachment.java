package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A photo: its thumbnail (srcThumb), full size (srcBig) and, when asked for with photo_sizes, its
 * sizes by letter in images. The caller loads the image into the views.
 */
public class PhotoAttachment extends Attachment implements ThumbAttachment {
	public String srcThumb, srcBig;
	public int oid, pid, aid;
	public HashMap<String, Image> images=new HashMap<String, Image>();
	/** The size the thumbnail is laid out at (setViewSize), 0 until then. */
	private int viewWidth, viewHeight;

	public static class Image implements Serializable {
		public String url;
	}

	public PhotoAttachment(String srcThumb, String srcBig, int oid, int pid, int aid){
		this.srcThumb=srcThumb;
		this.srcBig=srcBig;
		this.oid=oid;
		this.pid=pid;
		this.aid=aid;
	}

	public String getThumbURL(){
		return srcThumb;
	}

	public int getWidth(){
		return viewWidth;
	}

	public int getHeight(){
		return viewHeight;
	}

	public int getWidth(char unused){
		return viewWidth;
	}

	public void setViewSize(float contentWidth, float contentHeight, boolean wide, boolean finalLayout){
		viewWidth=Math.round(contentWidth);
		viewHeight=Math.round(contentHeight);
	}

	public float getRatio(){
		return viewHeight==0 ? 1 : (float)viewWidth/viewHeight;
	}

	@Override
	public View getViewForList(Context context){
		FixedSizeImageView v=new FixedSizeImageView(context, this);
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);
		v.setAdjustViewBounds(true);
		v.setImageResource(R.drawable.photo_placeholder);
		v.setPadding(0, Global.scale(3), 0, Global.scale(3));
		return v;
	}

	@Override
	public View getFullView(Context context){
		ImageView v=new ImageView(context);
		v.setAdjustViewBounds(true);
		v.setImageResource(R.drawable.photo_loading);
		v.setPadding(0, Global.scale(3), 0, Global.scale(3));
		return v;
	}

	/**
	 * The feed's view of a photo. It keeps the size its attachment was laid out at, when that is
	 * set, whatever image it shows; a loaded image fades in (animateAlpha) unless it came from the
	 * cache (dontAnimate).
	 */
	public static class FixedSizeImageView extends ImageView {
		private ThumbAttachment att;

		public FixedSizeImageView(Context context, ThumbAttachment att){
			super(context);
			this.att=att;
		}

		@Override
		protected void onMeasure(int w, int h){
			if(att.getWidth()>0 && att.getHeight()>0)
				setMeasuredDimension(att.getWidth(), att.getHeight());
			else
				super.onMeasure(w, h);
		}

		public void animateAlpha(){
			AlphaAnimation a=new AlphaAnimation(0, 1);
			a.setDuration(200);
			startAnimation(a);
		}

		public void dontAnimate(){
			clearAnimation();
		}
	}
}
