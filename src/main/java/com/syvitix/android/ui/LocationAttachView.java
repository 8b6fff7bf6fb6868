/*
 * Shows a location attachment as a card with a cropped static map, a marker and an address line.
 * setData shows the stored address or the coordinates at once. A worker thread then fetches the
 * map and, if it arrives, reverse-geocodes a shorter address. Each result is posted to the UI
 * thread and dropped if setData has since received another attachment.
 */
package com.syvitix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitix.android.GeoAttachment;
import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.R;

import java.util.Locale;

public class LocationAttachView extends FrameLayout{

	/**
	 * When false, onMeasure keeps the measured width but reports zero height, collapsing the view
	 * without removing it.
	 */
	public boolean show=true;
	/**
	 * The posted callbacks compare against this by reference, so results for an earlier attachment
	 * never overwrite a newer one.
	 */
	private GeoAttachment current;
	
	public LocationAttachView(Context context) {
		super(context);
		init();
	}
	
	public LocationAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public LocationAttachView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		setBackgroundResource(R.drawable.bg_multiattach);
		int p=Global.scale(7);
		setPadding(p, p, p, p);
		View cv=inflate(getContext(), R.layout.attach_geo_view, null);
		LayoutParams lp=new LayoutParams(Global.scale(305), LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER;
		cv.setLayoutParams(lp);
		addView(cv);
		((TextView)findViewById(R.id.attach_geo_addr)).setText(R.string.location_loading);
		((ProgressBar)findViewById(R.id.attach_geo_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		findViewById(R.id.attach_geo_map).setVisibility(View.INVISIBLE);
		findViewById(R.id.attach_geo_marker).setVisibility(View.INVISIBLE);
	    }
	
	@Override
	public void onMeasure(int wSpec, int hSpec){
		super.onMeasure(wSpec, hSpec);
		setMeasuredDimension(getMeasuredWidth(), show ? getMeasuredHeight() : 0);
	}
	
	public void setData(final GeoAttachment geo){
		current=geo;
		if(geo==null){
			findViewById(R.id.attach_geo_map).setVisibility(View.INVISIBLE);
			findViewById(R.id.attach_geo_marker).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.attach_geo_addr)).setText(R.string.location_loading);
		}else{
			((TextView)findViewById(R.id.attach_geo_addr)).setText(geo.address==null ? geo.lat+","+geo.lon : geo.address);
			findViewById(R.id.attach_geo_addr).setSelected(true);
			final String url=Global.getStaticMapURL(geo.lat, geo.lon, 300, 180);
			new Thread(new Runnable(){
				public void run(){
					// Every view change from this worker goes through runOnUiThread, which needs
					// the context to be an Activity.
					final Bitmap b=ImageCache.get(url);
					// Without an image only the progress is hidden: the map and marker stay
					// invisible and no geocoding is tried.
					if(b==null)
						((Activity)getContext()).runOnUiThread(new Runnable(){
							public void run(){
								if(current==geo)
									findViewById(R.id.attach_geo_progress).setVisibility(View.INVISIBLE);
							}
						});
					if(b!=null){
						((Activity)getContext()).runOnUiThread(new Runnable(){
							public void run(){
								if(current!=geo) return;
								// Crops a 300 by 130 band starting 25 rows down, with sizes
								// doubled on denser screens: with s = 2 it copies x 0, y 50, 600
								// by 260.
								int s=Global.displayDensity>1 ? 2 : 1;
								Bitmap b2=Bitmap.createBitmap(b, 0, 25*s, 300*s, 130*s);
								((ImageView)findViewById(R.id.attach_geo_map)).setImageBitmap(b2);
								findViewById(R.id.attach_geo_progress).setVisibility(View.INVISIBLE);
								findViewById(R.id.attach_geo_map).setVisibility(View.VISIBLE);
								findViewById(R.id.attach_geo_marker).setVisibility(View.VISIBLE);
							}
						});
						try{
							Geocoder gc=new Geocoder(getContext(), Locale.getDefault());
							// Only the first match is used; an empty list makes get(0) throw, and
							// the catch below then leaves the text as it was.
							Address addr=gc.getFromLocation(geo.lat, geo.lon, 1).get(0);
							String a="";
							// Build the address from the last line to the first, skipping postal code and country
							for(int i=addr.getMaxAddressLineIndex();i>=0;i--){
								String l=addr.getAddressLine(i);
								if(l.equals(addr.getPostalCode()) || l.equals(addr.getCountryName()))
									continue;
								a+=l+(i==0 ? "" : ", ");
							}
							// Stored on the attachment itself, so a later setData with the same
							// object shows this text at once instead of coordinates.
							geo.address=a;
							((Activity)getContext()).runOnUiThread(new Runnable(){
								public void run(){
									if(current!=geo) return;
									((TextView)findViewById(R.id.attach_geo_addr)).setText(geo.address==null ? geo.lat+","+geo.lon : geo.address);
								}
							});
						}catch(Exception x){}
					}
				}
			}).start();
			// The map view stays hidden, with the progress shown, until its image arrives.
			findViewById(R.id.attach_geo_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.attach_geo_map).setVisibility(View.INVISIBLE);
			findViewById(R.id.attach_geo_marker).setVisibility(View.INVISIBLE);
		}
	}
}
