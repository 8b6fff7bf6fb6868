/*
 * Shows a preview of one shared photo with a description field and Send/Cancel title-bar buttons.
 * The photo URI comes from the "file" extra and the request parameters from "req_params", both put
 * there by the caller. Send closes the screen and hands the file, those parameters plus the typed
 * text, and the "info" string to UploaderService. The preview is decoded on a background thread at
 * a reduced sample size and posted back to the UI thread. On phones, the button margins are
 * tightened in landscape.
 */
package com.syvitix.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class SendSinglePhotoActivity extends CustomTitleActivity {
	EditText edit;
	Bitmap bmp;
	ImageView image;
	TitleBarButton sendBtn, cancelBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_photo);
		edit=(EditText)findViewById(R.id.photo_descr);
		image=(ImageView)findViewById(R.id.photo_image);
		impl.initGlobal();
		sendBtn=new TitleBarButton(this, getResources().getString(R.string.send), 0);
		addViewAtRight(sendBtn);
		sendBtn.setActiveBG();
		sendBtn.setShadowLayer(0.0000001f, 0, -1, 0xff4987C1);
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)sendBtn.getLayoutParams();
		lp.bottomMargin=lp.topMargin=Global.scale(3);
		lp.width=Global.scale(91);
		Global.setFontOnAll(sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		
		cancelBtn=new TitleBarButton(this, getResources().getString(R.string.cancel), 0);
		addViewAtLeft(cancelBtn);
		lp=(LinearLayout.LayoutParams)cancelBtn.getLayoutParams();
		lp.bottomMargin=lp.topMargin=Global.scale(3);
		lp.width=Global.scale(80);
		lp.leftMargin=Global.scale(1);
		Global.setFontOnAll(cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Global.setFontOnAll(getWindow().getDecorView());
		// The hint view is shown only when the caller supplies a "show_hint" extra; its value is
		// not read.
		if(!getIntent().hasExtra("show_hint"))
			findViewById(R.id.photo_hint).setVisibility(View.GONE);
		loadPhoto((Uri)getIntent().getParcelableExtra("file"));
	}
	
	/**
	 * The incoming intent must carry a serializable "req_params" HashMap, which is reused with
	 * "text" added; without it params is null and put throws.
	 */
	private void send(){
		finish();
		Intent intent=new Intent(this, UploaderService.class);
		intent.putExtra("file", getIntent().getParcelableExtra("file").toString());
		HashMap<String, String> params=(HashMap<String,String>)getIntent().getSerializableExtra("req_params");
		params.put("text", edit.getText().toString());
		intent.putExtra("req_params", params);
		intent.putExtra("info", getIntent().getStringExtra("info"));
		intent.putExtra("type", 1);
		startService(intent);
	}
	
	/**
	 * Decodes in two passes over one stream: first only the bounds, then the scaled bitmap.
	 */
	private void loadPhoto(final Uri uri){
		new Thread(new Runnable(){
			public void run(){
				InputStream stream=null;
				try{
					stream=getContentResolver().openInputStream(uri);
					BitmapFactory.Options opts;
					opts=new BitmapFactory.Options();
					opts.inJustDecodeBounds=true;
					BitmapFactory.decodeStream(stream, null, opts);
					DisplayMetrics metrics=new DisplayMetrics();
					SendSinglePhotoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// The sample is the longest image side divided by the shortest screen side,
					// e.g. 4000x3000 on a 1080x1920 screen gives 4000/1080 = 3; the decoder rounds
					// this down to a power of two, so 2, and 0 for small images acts as 1.
					int sample=Math.max(opts.outWidth, opts.outHeight)/Math.min(metrics.widthPixels, metrics.heightPixels);
					((FileInputStream)stream).getChannel().position(0);
					opts=new BitmapFactory.Options();
					opts.inSampleSize=sample;
					bmp=BitmapFactory.decodeStream(stream, null, opts);
					if(bmp==null)
						return;
					runOnUiThread(new Runnable(){
						public void run(){
							image.setImageBitmap(bmp);
							// The height keeps the bitmap's aspect ratio at the view's current
							// width, e.g. width 720 and a 2000x1500 bitmap give 720/2000*1500 =
							// 540.
							int ih=(int)((float)image.getWidth()/bmp.getWidth()*bmp.getHeight());
							image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ih));
						}
					});
				}catch(Exception x){
					Log.w("vk", x);
				}finally{
					if(stream!=null){
						try{
							stream.close();
						}catch(Exception e){}
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration cfg){
		super.onConfigurationChanged(cfg);
		changeConfig(cfg);
	}
	
	/**
	 * Tablets keep their layout; in landscape, negative margins pull both buttons outward, and
	 * portrait restores the margins set in onCreate.
	 */
	private void changeConfig(Configuration cfg){
		if(Global.isTablet)
			return;
		boolean thin=cfg.orientation==Configuration.ORIENTATION_LANDSCAPE;
		ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)sendBtn.getLayoutParams();
		lp.bottomMargin=lp.topMargin=Global.scale(thin ? -3 : 3);
		lp.rightMargin=Global.scale(thin ? -2 : 0);
		sendBtn.setLayoutParams(lp);
		
		lp=(ViewGroup.MarginLayoutParams)cancelBtn.getLayoutParams();
		lp.bottomMargin=lp.topMargin=Global.scale(thin ? -3 : 3);
		lp.leftMargin=Global.scale(thin ? -2 : 0);
		cancelBtn.setLayoutParams(lp);
	}
}
