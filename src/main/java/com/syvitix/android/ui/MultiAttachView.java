/*
 * Shows a horizontally scrolling strip of attachment tiles that ends in an add button, and keeps
 * the data behind those tiles. attachments holds the stored strings, thumbs holds one bitmap slot
 * per attachment tile, and each child of layout is tagged with its current position so its remove
 * button can find its index. add decodes local content on a worker thread and posts the new tile
 * back to the UI thread through the context, which these paths cast to Activity. A location tile
 * can sit after the attachment tiles; it is tracked by hasLocation and geo, not by attachments.
 * Callers read the stored strings back with resetIndex followed by repeated getNext.
 */
package com.syvitix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitix.android.GeoAttachment;
import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.Log;
import com.syvitix.android.MethodAnimation;
import com.syvitix.android.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

public class MultiAttachView extends HorizontalScrollView {
	private float density = 0;
	
	/**
	 * Stored attachment strings, in tile order. remove(i) drops entry i from here, from thumbs and
	 * from layout, so the three stay in the same order.
	 */
	private Vector<String> attachments=new Vector<String>();
	/**
	 * One slot per attachment tile. A slot is null for text tiles, and for a remote thumbnail
	 * until it has loaded.
	 */
	private Vector<Bitmap> thumbs=new Vector<Bitmap>();
	private AttachActionListener listener=null;
	private ImageView addBtn;
	/**
	 * Cursor for getNext; getCurrent reads the slot one before it.
	 */
	private int currentIndex=0;
	/**
	 * Blocks a second remove until the first one's 350 ms sequence finishes.
	 */
	private boolean animating=false;
	LinearLayout layout;
	/**
	 * When false, onMeasure reports a height of 0, which collapses the strip without changing its
	 * visibility.
	 */
	public boolean show=true;
	private boolean hasLocation=false;
	private GeoAttachment geo=null;
	/**
	 * Set when add starts decoding and cleared once addBitmap or addTextThumb has placed a tile.
	 */
	public boolean busy=false;
	private boolean isAttachedToWindow=false;
	
	public MultiAttachView(Context context) {
		super(context);
		init();
	}

	public MultiAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultiAttachView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttachedToWindow=true;
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttachedToWindow=false;
	}
	
	/**
	 * Builds the inner horizontal row, 110 scaled pixels high, with the add button as its only
	 * child; every tile is later inserted in front of this button.
	 */
	public void init(){
		setBackgroundResource(R.drawable.bg_multiattach);
		density = getResources().getDisplayMetrics().density;
		layout=new LinearLayout(getContext());
		layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, Global.scale(110)));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(Global.scale(3), 0, Global.scale(3), 0);
		addView(layout);
		setHorizontalFadingEdgeEnabled(false);
		
		addBtn=new ImageView(getContext());
		addBtn.setImageResource(R.drawable.multiattach_add);
		LinearLayout.LayoutParams iiparams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iiparams.gravity=Gravity.CENTER;
		iiparams.leftMargin=iiparams.rightMargin=Global.scale(10);
		addBtn.setLayoutParams(iiparams);
		layout.addView(addBtn);
		addBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(listener!=null)
					listener.onShowAddAttach();
			}
		});
	}
	
	public void setOnAttachActionListener(AttachActionListener listener){
		this.listener=listener;
	}
	
	public int getNumAttachments(){
		return attachments.size();
	}
	
	/**
	 * elementAt gets the already incremented index, so past the end it throws and the catch
	 * returns "", yet the cursor still moves on. With two entries, three calls give a, b, "" and
	 * leave the cursor at 3.
	 */
	public String getNext(){
		String s="";
		try{
		s=attachments.elementAt(currentIndex++);
		}catch(Exception x){}
		return s;
	}
	
	/**
	 * Needs at least one getNext since the last rewind, otherwise the index is -1 and elementAt
	 * throws.
	 */
	public String getCurrent(){
		return attachments.elementAt(currentIndex-1);
	}
	
	public String getUriAt(int i){
		return attachments.elementAt(i);
	}
	
	/**
	 * Returns null for an index out of range and for a text tile's empty slot.
	 */
	public Bitmap getThumbnailAt(int i){
		return thumbs.size()>i && i>=0 ? thumbs.elementAt(i) : null;
	}
	
	/**
	 * Also drops the location tile, and calls onAllAttachmentsRemoved even when the strip was
	 * already empty.
	 */
	public void reset(){
		currentIndex=0;
		layout.removeAllViews();
		layout.addView(addBtn);
		addBtn.setVisibility(View.VISIBLE);
		attachments.clear();
		thumbs.clear();
		geo=null;
		hasLocation=false;
		if(listener!=null)
			listener.onAllAttachmentsRemoved();
	}
	public void resetIndex(){
		currentIndex=0;
	}
	/**
	 * A string starting with "A" names an already uploaded item: it goes to addAlreadyUploaded
	 * without the prefix, and that method stores it with the prefix again.
	 */
	public void add(final String uri){
		Log.d("vk", "uri = '"+uri+"'");
		if(uri.startsWith("A")){
			addAlreadyUploaded(uri.substring(1));
			return;
		}
		// Stored before its tile exists, so addBitmap's size-1 index points at this entry when the
		// tile arrives.
		attachments.add(uri);
		// With 10 or more entries the add button is hidden; add itself does not refuse further
		// entries.
		if(attachments.size()>=10){
			addBtn.setVisibility(View.GONE);
		}
		busy=true;
		new Thread(new Runnable(){
			public void run(){
				InputStream is=null;
				try{
					BitmapFactory.Options opts=new BitmapFactory.Options();
					// First pass reads only the image dimensions, so no pixels are allocated.
					opts.inJustDecodeBounds=true;
					Log.i("vk", "before open stream");
					is=getContext().getContentResolver().openInputStream(Uri.parse(uri));
					Log.i("vk", "after open stream");
					BitmapFactory.decodeStream(is, null, opts);
					// If no width came back, waits 1.5 s and decodes the bounds again from the
					// same stream.
					if(opts.outWidth<=0){
						Thread.sleep(1500);
						BitmapFactory.decodeStream(is, null, opts);
					}
					// Still no size: a placeholder tile is added so the entry still gets a tile
					// and a thumbs slot.
					if(opts.outWidth<=0){
						Log.e("vk", "OH SHIT!");
						((Activity)getContext()).runOnUiThread(new Runnable(){
							public void run(){
								addBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.photo_loading_black)).getBitmap());
							}
						});
						return;
					}
					Log.i("vk", "after decode stream");
					((FileInputStream)is).getChannel().position(0L);
					// Sampling is based on the shorter side. If Global.scale(90) gave 180, a
					// 4000x3000 image gives 3000/180 = 16.7, rounded to 17, which BitmapFactory
					// lowers to the power of two 16, decoding about 250x187.
					int size=Math.min(opts.outHeight, opts.outWidth);
					float sample=(float)size/(float)Global.scale(90);
					opts.inJustDecodeBounds=false;
					opts.inSampleSize=Math.max(Math.round(sample), 1);
					final Bitmap bmp1=BitmapFactory.decodeStream(is, null, opts);
					// Rescales so the shorter side is exactly scale(90); in the example above r is
					// about 0.96, giving roughly 240x180.
					final float r=(float)Global.scale(90)/(float)Math.min(bmp1.getWidth(), bmp1.getHeight());
					final Bitmap bmp=Bitmap.createScaledBitmap(bmp1, (int)(bmp1.getWidth()*r), (int)(bmp1.getHeight()*r), true);
					((Activity)getContext()).runOnUiThread(new Runnable(){
						public void run(){
							addBitmap(bmp);
						}
					});
				}catch(Exception x){
					((Activity)getContext()).runOnUiThread(new Runnable(){
						public void run(){
							addBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.photo_loading_black)).getBitmap());
						}
					});
				}finally{
					try{
						if(is!=null)
							is.close();
					}catch(Exception x){}
				}
			}
		}).start();
	}
	/**
	 * id is "key" or "key|thumb". Splitting with a limit of 2 keeps any further "|" parts inside
	 * thumb, for example "k|title|sub" gives thumb "title|sub".
	 */
	public void addAlreadyUploaded(String id){
		final String _id;
		final String _thumb;
		final int idx;
		String thumb=null;
		String[] s=new String[]{id};
		if(id.contains("|")){
			s=id.split("\\|", 2);
			Log.d("vk", s[0]+" ===== "+s[1]);
			thumb=s[1];
		}
		boolean found=false;
		// A "fwd" key replaces the first stored "Afwd" entry in place; in that case no tile is
		// added and the method returns early below.
		if(s[0].startsWith("fwd")){
			int i=0;
			for(String att:attachments){
				Log.d("vk", att);
				if(att.startsWith("Afwd")){
					found=true;
					attachments.set(i, "A"+id);
					break;
				}
				i++;
			}
		}
		if(!found)
			attachments.add("A"+id);
		if(attachments.size()>=10){
			addBtn.setVisibility(View.GONE);
		}
		if(found)
			return;
		// A URL thumbnail gets an empty tile at once, and its image is fetched off the UI thread.
		// idx is read before addBitmap appends, so it is the slot addBitmap is about to create.
		if(thumb!=null && thumb.startsWith("http://")){
			final String __thumb=thumb.split("\\|")[0];
			_id=id;
			_thumb=__thumb;
			idx=thumbs.size();
			final ImageView iv=addBitmap(null);
			new Thread(new Runnable(){
				public void run(){
					final Bitmap bmp=ImageCache.get(_thumb);
					// A failed fetch leaves the empty tile as it is.
					if(bmp==null)
						return;
					if(_id.startsWith("video")){
						final Bitmap bmp2=Bitmap.createBitmap(Global.scale(90), Global.scale(90), Bitmap.Config.ARGB_8888);
						Canvas c=new Canvas(bmp2);
						// Crops a centred square whose side is the height. For a 160x120 bitmap
						// the source is x 20..140 at full height, drawn into a scale(90) square
						// with the play overlay centred on it.
						Rect src=new Rect(bmp.getWidth()/2-bmp.getHeight()/2, 0, bmp.getWidth()/2-bmp.getHeight()/2+bmp.getHeight(), bmp.getHeight());
						Rect dst=new Rect(0, 0, Global.scale(90), Global.scale(90));
						Paint paint=new Paint();
						paint.setFilterBitmap(true);
						c.drawBitmap(bmp, src, dst, paint);
						if(_id.startsWith("video")){
							Bitmap ov=Global.getResBitmap(getResources(), R.drawable.ic_video_ov_play);
							c.drawBitmap(ov, Global.scale(90)/2-ov.getWidth()/2, Global.scale(90)/2-ov.getHeight()/2, paint);
						}
						((Activity)getContext()).runOnUiThread(new Runnable(){
							public void run(){
								iv.setImageBitmap(bmp2);
								// The idx check skips the store if removals have shrunk thumbs in
								// the meantime; thumbs keeps the uncropped bitmap, not the
								// composite shown in the tile.
								if(idx<thumbs.size())
									thumbs.set(idx, bmp);
								if(listener!=null && (listener instanceof AttachActionListener2))
									((AttachActionListener2)listener).onUpdateBitmaps();
							}
						});
					}else{
						((Activity)getContext()).runOnUiThread(new Runnable(){
							public void run(){
								if(idx<thumbs.size())
									thumbs.set(idx, bmp);
								iv.setImageBitmap(bmp);
							}
						});
					}
				}
			}).start();
		}else if(thumb!=null){
			String[] t=thumb.split("\\|");
			addTextThumb(t[0], t[1]);
		}else{
			// With no thumbnail the tile shows a blank, transparent square.
			addBitmap(Bitmap.createBitmap(Global.scale(90), Global.scale(90), Bitmap.Config.ARGB_8888));
		}
	}
	private ImageView addBitmap(Bitmap bmp){
		return addBitmap(bmp, null);
	}
	/**
	 * tbmp, when given, is what thumbs records while bmp is what the tile displays. The tile goes
	 * to child index attachments.size()-1. With two attachments plus a location tile, the children
	 * are [a0, a1, loc, add]; a third attachment gives idx 2, so it lands before loc.
	 */
	private ImageView addBitmap(Bitmap bmp, Bitmap tbmp){
		int idx = Math.max(0, attachments.size() - 1);
		thumbs.add(tbmp == null ? bmp : tbmp);
		if(listener!=null && (listener instanceof AttachActionListener2))
			((AttachActionListener2)listener).onUpdateBitmaps();
		
		final FrameLayout item=new FrameLayout(getContext());
		item.setTag(idx);
		ImageView iv=new ImageView(getContext());
		iv.setImageBitmap(bmp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams iparams=new FrameLayout.LayoutParams(Global.scale(85), Global.scale(85));
		iparams.gravity=Gravity.CENTER;
		iv.setLayoutParams(iparams);
		item.addView(iv);
		
		ImageView removeBtn=new ImageView(getContext());
		removeBtn.setImageResource(R.drawable.ic_attach_remove);
		FrameLayout.LayoutParams rbparams=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rbparams.gravity=Gravity.TOP | Gravity.RIGHT;
		removeBtn.setLayoutParams(rbparams);
		item.addView(removeBtn);
		
		LinearLayout.LayoutParams iiparams=new LinearLayout.LayoutParams(Global.scale(100), Global.scale(100));
		iiparams.gravity=Gravity.CENTER;
		iiparams.leftMargin=Global.scale(3);
		item.setLayoutParams(iiparams);
		item.setForeground(getResources().getDrawable(R.drawable.multiattach_overlay));
		// Guards addView against an index beyond the child count by falling back to the front.
		if(idx>layout.getChildCount())
			idx=0;
		layout.addView(item, idx);
		// Moves the add button back to the end after the insert.
		layout.removeView(addBtn);
		layout.addView(addBtn);
		ScaleAnimation anim=new ScaleAnimation(.01f, 1.0f, .01f, 1.0f, Global.scale(50), Global.scale(50));
		anim.setDuration(200);
		item.startAnimation(anim);
		removeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				remove((Integer)item.getTag());
			}
		});
		// Renumbers every tile, because an insert shifts the positions that the remove buttons
		// read from their tags.
		for(int i=0;i<layout.getChildCount();i++)
			layout.getChildAt(i).setTag(i);
		// Waits for the 200 ms grow animation, then scrolls to the far end; the oversized x is
		// clamped to the largest scroll offset.
		postDelayed(new Runnable(){
			public void run(){
				smoothScrollTo(999999, 0);
			}
		}, 200);
		busy=false;
		return iv;
	}
	/**
	 * Builds the same kind of tile as addBitmap but as a black two-line label, bold subtitle above
	 * title, and records a null thumbs slot.
	 */
	private void addTextThumb(String title, String subtitle){
		int idx=Math.max(0, attachments.size()-1);
		thumbs.add(null);
		if(listener!=null && (listener instanceof AttachActionListener2))
			((AttachActionListener2)listener).onUpdateBitmaps();
		final FrameLayout item=new FrameLayout(getContext());
		item.setTag(idx);
		
		TextView t1=new TextView(getContext());
		t1.setTypeface(Global.regFont);
		t1.setText(title);
		t1.setTextSize(13);
		t1.setTextColor(0xffffffff);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin=Global.scale(3);
		t1.setLayoutParams(lp);
		t1.setGravity(Gravity.CENTER);
		t1.setPadding(Global.scale(10), 0, Global.scale(10), 0);
		t1.setSingleLine();
		t1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		t1.setHorizontalFadingEdgeEnabled(true);
		
		TextView t2=new TextView(getContext());
		t2.setTypeface(Global.boldFont);
		t2.setText(subtitle);
		t2.setTextSize(13);
		t2.setTextColor(0xffffffff);
		t2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		t2.setGravity(Gravity.CENTER);
		t2.setPadding(Global.scale(10), 0, Global.scale(10), 0);
		t2.setSingleLine();
		t2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		t2.setHorizontalFadingEdgeEnabled(true);
		
		LinearLayout ll=new LinearLayout(getContext());
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(t2);
		ll.addView(t1);
		ll.setBackgroundColor(0xff000000);
		item.addView(ll);
		
		ImageView removeBtn=new ImageView(getContext());
		removeBtn.setImageResource(R.drawable.ic_attach_remove);
		FrameLayout.LayoutParams rbparams=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rbparams.gravity=Gravity.TOP | Gravity.RIGHT;
		removeBtn.setLayoutParams(rbparams);
		item.addView(removeBtn);
		
		LinearLayout.LayoutParams iiparams=new LinearLayout.LayoutParams(Global.scale(100), Global.scale(100));
		iiparams.gravity=Gravity.CENTER;
		iiparams.leftMargin=Global.scale(3);
		item.setLayoutParams(iiparams);
		item.setForeground(getResources().getDrawable(R.drawable.multiattach_overlay));
		if(idx>layout.getChildCount())
			idx=0;
		layout.addView(item, idx);
		ScaleAnimation anim=new ScaleAnimation(.01f, 1.0f, .01f, 1.0f, Global.scale(50), Global.scale(50));
		anim.setDuration(200);
		item.startAnimation(anim);
		removeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				remove((Integer)item.getTag());
			}
		});
		for(int i=0;i<layout.getChildCount();i++)
			layout.getChildAt(i).setTag(i);
		postDelayed(new Runnable(){
			public void run(){
				smoothScrollTo(999999, 0);
			}
		}, 200);
		busy=false;
	}
	
	/**
	 * i is a child index. Below attachments.size() it is an attachment; otherwise it is the
	 * location tile. At 0 ms the tile scales down over 200 ms; at 200 ms it is hidden and emptied
	 * and its width animation starts; at 350 ms it is removed and the data is updated.
	 */
	public void remove(final int i){
		if(animating)
			return;
		animating=true;
		ScaleAnimation anim=new ScaleAnimation(1f, .01f, 1f, .01f, Global.scale(50), Global.scale(50));
		anim.setDuration(200);
		final View view=layout.getChildAt(i);
		view.startAnimation(anim);
		postDelayed(new Runnable(){
			// called by name from MethodAnimation
			public void animate(float interpolatedTime){
				// Width falls linearly with interpolated time, so at 0.5 the tile is scale(50)
				// wide before it disappears.
				view.setLayoutParams(new LinearLayout.LayoutParams((int)(Global.scale(100)*(1.0f-interpolatedTime)), Global.scale(100)));
			}
			public void run(){
				view.setVisibility(View.INVISIBLE);
				((ViewGroup)view).removeAllViews();
				MethodAnimation manim=new MethodAnimation(this, "animate", null);
				manim.setDuration(150);
				manim.setInterpolator(new DecelerateInterpolator(1.2f));
				startAnimation(manim);
				
			}
		}, 200);
		postDelayed(new Runnable(){
			@Override
			public void run() {
				layout.removeViewAt(i);
				// Only the AttachActionListener2 variant hears about a single removal, and it gets
				// the stored string, including any "A" prefix.
				if(i<attachments.size()){
					String uri=attachments.remove(i);
					if(i<thumbs.size())
						thumbs.removeElementAt(i);
					if(listener!=null && (listener instanceof AttachActionListener2)){
						((AttachActionListener2)listener).onUpdateBitmaps();
						((AttachActionListener2)listener).onAttachmentRemoved(uri);
					}
				}else{
					geo=null;
					hasLocation=false;
				}
				// Brings the add button back once the count is below the cap of 10.
				if(attachments.size()<10)
					addBtn.setVisibility(View.VISIBLE);
				// Reports an empty strip only when there is no location tile either.
				if(attachments.size()==0 && !hasLocation && listener!=null)
					listener.onAllAttachmentsRemoved();
				// Renumbers the remaining tiles so later remove buttons read the right index.
				for(int i=0;i<layout.getChildCount();i++)
					layout.getChildAt(i).setTag(i);
				animating=false;
			}
		}, 350);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), show ? Global.scale(110) : 0);
	}
	
	/**
	 * onShowAddAttach fires from the add button; onAllAttachmentsRemoved fires from reset and
	 * after the last removal.
	 */
	public static interface AttachActionListener{
		public void onShowAddAttach();
		public void onAllAttachmentsRemoved();
	}
	/**
	 * Adds a notice after each change to thumbs and a per-item removal callback.
	 */
	public static interface AttachActionListener2 extends AttachActionListener{
		public void onUpdateBitmaps();
		public void onAttachmentRemoved(String id);
	}
	
	/**
	 * A RelativeLayout holding one image of the app icon.
	 */
	private class ItemView extends RelativeLayout{
		ImageView itemImg;
		public ItemView(Context context){
			super(context);
			itemImg=new ImageView(context);
			itemImg.setImageResource(R.drawable.icon);
			addView(itemImg);
		}
		
		
	}
	public boolean hasLocation(){
		return hasLocation;
	}
	
	/**
	 * Marks the location at once, but its tile is drawn on a worker thread: a scale(85) static
	 * map, or a blank square if the map fetch returns null, with a marker on top.
	 */
	public void addLocation(GeoAttachment geoAttachment){
		hasLocation=true;
		geo=geoAttachment;
		new Thread(new Runnable(){
			public void run(){
				final Bitmap map=ImageCache.get(Global.getStaticMapURL(geo.lat, geo.lon, Global.scale(85), Global.scale(85)));
				final Bitmap bmp=Bitmap.createBitmap(Global.scale(85), Global.scale(85), Bitmap.Config.ARGB_8888);
				Canvas c=new Canvas(bmp);
				Paint paint=new Paint();
				paint.setFilterBitmap(true);
				if(map!=null)
					c.drawBitmap(map, null, new Rect(0, 0, Global.scale(85), Global.scale(85)), paint);
				Drawable marker=getResources().getDrawable(R.drawable.map_marker);
				// Places the marker so its bottom centre sits on the tile centre. For a side S and
				// a marker of width w and height h, the bounds are (S/2-w/2, S/2-h, S/2+w/2, S/2).
				marker.setBounds(Global.scale(85)/2-marker.getIntrinsicWidth()/2, Global.scale(85)/2 - marker.getIntrinsicHeight(), Global.scale(85)/2 + marker.getIntrinsicWidth()/2, Global.scale(85)/2);
				marker.draw(c);
				((Activity)getContext()).runOnUiThread(new Runnable(){
					public void run(){
						View item=(View)addBitmap(bmp).getParent();
						// The location tile keeps no thumbnail and sits after every attachment tile.
						thumbs.removeElementAt(thumbs.size()-1);
						// addBitmap placed the tile at the last attachment's index, so it is moved
						// to just before the add button. Its grow animation is saved and cleared
						// before the move and then restarted.
						Animation a=item.getAnimation();
						item.clearAnimation();
						layout.removeView(item);
						layout.addView(item, layout.getChildCount()-1);
						item.startAnimation(a);
						for(int i=0;i<layout.getChildCount();i++)
							layout.getChildAt(i).setTag(i);
						if(listener!=null && (listener instanceof AttachActionListener2))
							((AttachActionListener2)listener).onUpdateBitmaps();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Returns null when no location has been added, or after it was removed or reset.
	 */
	public GeoAttachment getLocation(){
		return geo;
	}
}
