/*
 * Shows a grid of icons inside a dark rounded panel with an arrow on its top edge, and passes the
 * picked entry's string to a listener. The static smileys array, built from hex code units, and
 * the static images array, cut from one asset strip, are filled once and shared by every instance.
 * The adapter uses the same position to index both arrays. Cells take their size from itemSize
 * when first created, so setItemSize must come before the grid lays them out.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.syvitix.android.ui.XGridView;

import java.io.InputStream;
import java.util.ArrayList;

public class EmojiPickerView extends FrameLayout{

	private static final String CODES = "D83DDE0A,D83DDE03,D83DDE09,D83DDE06,D83DDE1C,D83DDE0B,D83DDE0D,D83DDE0E,D83DDE12,D83DDE0F,D83DDE14,D83DDE22,D83DDE2D,D83DDE29,D83DDE28,D83DDE10,D83DDE0C,D83DDE20,D83DDE21,D83DDE07,"
												+"D83DDE30,D83DDE33,D83DDE32,D83DDE37,D83DDE1A,D83DDE08,2764,D83DDC4D,D83DDC4E,261D,270C,D83DDC4C";
	public static String[] smileys=null;
	public static String[] textSmileys={":-)",":-D",";-)","xD",";-P",":-p","8)","B)",":-(",":]","3(",":'(",":_(",":((",":o",":|","3)",">(",">((","O:)",";o","8o","8|",":X",":*","}:)","<3",":like:", ":dislike:", ":up:", ":v:", ":ok:"};
	
	public interface SelectionListener{
		public void onEmojiSelected(String message);
	}
	
	private static Bitmap[] images=null;
	private GridView grid;
	private SelectionListener listener;
	private Drawable highlight;
	/**
	 * Height of the arrow on the panel's top edge, also used as the top padding so the grid starts
	 * below it.
	 */
	private static final int ARROW_SIZE=Global.scale(7);
	private int itemSize, leftPadding;
	
	public EmojiPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EmojiPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EmojiPickerView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Builds smileys only once; later calls do nothing because the array is no longer null.
	 */
	public static final void fillSmileys(){
		if(smileys==null){ 
			String[] codes=CODES.split(",");
			ArrayList<String> sm=new ArrayList<String>();
			for(String code:codes){
				// A 4-digit group gives a one-char string and an 8-digit group a two-char string;
				// other lengths are logged and skipped, so smileys can hold fewer entries than
				// CODES has groups.
				if(code.length()%4==0){
					// each group of 4 hex digits is one UTF-16 code unit
					String ch="";
					for(int i=0;i<code.length();i+=4){
						ch+=(char)Integer.parseInt(code.substring(i, i+4), 16);
					}
					sm.add(ch);
				}else{
					Log.e("vk","incorrect char code: "+code);
				}
			}
			smileys=sm.toArray(new String[0]);
		}
	}
	
	private void init(){
		fillSmileys();
		if(images==null){
			InputStream is=null;
			try{
				is=getContext().getAssets().open("emoji_sendable.png");
				BitmapFactory.Options opts=new BitmapFactory.Options();
				boolean shrinked=false;
				// At density 1.0 or below the strip is decoded at half size, and the rsize formula
				// then scales it back up.
				if(Global.displayDensity<=1.0f){
					opts.inSampleSize=2;
					shrinked=true;
				}
				Bitmap _bmp=BitmapFactory.decodeStream(is, null, opts);
				// the asset is a horizontal strip of square icons
				int num=_bmp.getWidth()/_bmp.getHeight();
				int size=_bmp.getHeight();
				// Halved decodes are divided by density, and full decodes are multiplied by
				// density/2. For example, a 64-pixel strip at density 0.75 decodes to 32 and
				// becomes 42. At density 3.0 it becomes 96, and at 2.0 rsize equals size, so the
				// icon is cut without scaling.
				int rsize=(int)(shrinked ? size/Global.displayDensity : size*(Global.displayDensity/2f));
				images=new Bitmap[num];
				Paint paint=new Paint();
				paint.setFilterBitmap(true);
				for(int i=0;i<num;i++){
					if(rsize!=size){
						images[i]=Bitmap.createBitmap(rsize, rsize, Bitmap.Config.ARGB_8888);
						Canvas c=new Canvas(images[i]);
						c.drawBitmap(_bmp, new Rect(i*size, 0, i*size+size, size), new Rect(0, 0, rsize, rsize), paint);
					}else{
						images[i]=Bitmap.createBitmap(_bmp, i*size, 0, size, size);
					}
				}
			}catch(Exception x){}finally{
				if(is!=null) try{ is.close(); }catch(Exception x){}
			}
		}
		setBackgroundDrawable(new BGDrawable());
		
		// The result is cast to XGridView below, so this layout's root must be that class.
		grid=(GridView) inflate(getContext(), R.layout.white_scroll_gridview, null);
		grid.setAdapter(new EmojiAdapter());
		grid.setPadding(0,0,0,0);
		grid.setStretchMode(GridView.NO_STRETCH);
		grid.setNumColumns(8);
		grid.setVerticalFadingEdgeEnabled(true);
		grid.setFadingEdgeLength(Global.scale(10));
		((XGridView)grid).overrideScroll=true;
		grid.setSelector(new ColorDrawable(0));
		addView(grid, new LayoutParams(-1, -1));
		StateListDrawable sl=(StateListDrawable)getResources().getDrawable(R.drawable.emoji_highlight);
		if(Build.VERSION.SDK_INT>=11){
			sl.setExitFadeDuration(250);
			sl.setEnterFadeDuration(1);
		}
		highlight=sl;
		// The Global.scale(10) side and bottom padding match the insets BGDrawable uses, so the
		// grid sits inside the rounded panel.
		setPadding(Global.scale(10), ARROW_SIZE, Global.scale(10), Global.scale(10));
	}
	
	/**
	 * Moves the padding and, through leftPadding, the panel and shadow right by pad; the arrow
	 * path does not use it.
	 */
	public void setLeftPadding(int pad){
		leftPadding=pad;
		setPadding(Global.scale(10)+pad, ARROW_SIZE, Global.scale(10), Global.scale(10));
	}
	
	/**
	 * Cells already created keep their old layout size; only new cells use the new value.
	 */
	public void setItemSize(int size){
		itemSize=size;
		grid.setColumnWidth(size);
	}
	
	private class XImageView extends ImageView{
		
		public XImageView(Context c){
			super(c);
		}
		
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		}
	}
	
	private class EmojiAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return smileys.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView v;
			// Each new cell reads its position from the view's tag on click, so a recycled cell
			// needs only a new tag.
			if(convertView==null){
				v=new ImageView(getContext());
				v.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
				int isz=Global.scale(6);
				v.setPadding(isz, isz, isz, isz);
				// Cells narrower than Global.scale(40) shrink the icon to fit; larger ones show it
				// centred at its own size.
				v.setScaleType(itemSize<Global.scale(40) ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER);
				v.setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						listener.onEmojiSelected(smileys[(Integer)v.getTag()]);
					}
				});
				
				v.setBackgroundResource(R.drawable.emoji_highlight);
			}else{
				v=(ImageView) convertView;
			}
			// Because icons and strings share this index, images needs at least as many entries as
			// smileys.
			Bitmap bmp=images[position];
			v.setImageBitmap(bmp);
			v.setTag(position);
			return v;
		}
		@Override
		public boolean isEnabled(int pos) {
			return false;
		}
	}
	
	public void setSelectionListener(SelectionListener l){
		listener=l;
	}
	
	private class BGDrawable extends Drawable{
		Paint paint;
		Path path;
		Drawable shadow;
		
		@Override
		public void draw(Canvas c){
			// The arrow path is built on the first draw from the width at that moment, which puts
			// its tip Global.scale(23) from the right edge.
			if(paint==null){
				paint=new Paint();
				paint.setColor(0xb2000000);
				paint.setAntiAlias(true);
				path=new Path();
				// The base sits just below ARROW_SIZE so it overlaps the rectangle's top edge,
				// which starts at ARROW_SIZE.
				path.moveTo(0, ARROW_SIZE+.001f);
				path.lineTo(ARROW_SIZE, 0);
				path.lineTo(ARROW_SIZE*2, ARROW_SIZE+.001f);
				path.close();
				path.offset(getWidth()-Global.scale(23)-ARROW_SIZE, 0);
				shadow=getResources().getDrawable(R.drawable.emoji_picker_shadow);
			}
			Rect r=new Rect();
			copyBounds(r);
			r.left+=leftPadding;
			shadow.setBounds(r);
			shadow.draw(c);
			// Bounds are copied again because r was changed for the shadow.
			copyBounds(r);
			r.top+=ARROW_SIZE;
			r.left+=Global.scale(10)+leftPadding;
			r.right-=Global.scale(10);
			r.bottom-=Global.scale(10);
			c.drawRoundRect(new RectF(r), Global.scale(5), Global.scale(5), paint);
			c.drawPath(path, paint);
		}
		@Override
		public int getOpacity() {
			return 0;
		}
		@Override
		public void setAlpha(int alpha) {}
		@Override
		public void setColorFilter(ColorFilter cf) {}
	}
}
