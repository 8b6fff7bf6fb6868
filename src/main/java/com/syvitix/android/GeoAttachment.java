package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A place: lat, lon, and address once it is known (LocationAttachView finds it). The full view
 * holds the ImageView with id 1 that the caller loads the static map into.
 */
public class GeoAttachment extends Attachment {
	public double lat, lon;
	public String address;

	public GeoAttachment(){}

	@Override
	public View getViewForList(Context context){
		return row(context, R.drawable.ic_msg_attach_geo, address==null ? context.getResources().getString(R.string.place) : address);
	}

	@Override
	public View getFullView(Context context){
		FrameLayout f=new FrameLayout(context);
		ImageView map=new ImageView(context);
		map.setId(1);
		map.setScaleType(ImageView.ScaleType.CENTER_CROP);
		f.addView(map, new FrameLayout.LayoutParams(Global.scale(300), Global.scale(180)));
		ImageView marker=new ImageView(context);
		marker.setImageResource(R.drawable.map_marker);
		f.addView(marker, new FrameLayout.LayoutParams(Global.scale(300), Global.scale(180)));
		return f;
	}
}
