/*
 * Draws one conversation row as a single custom view with a fixed height of 66 scaled units. The
 * row shows a HighlightDrawable background, the profile name, a last-message preview, the time, an
 * optional attachment icon, an online dot, a second small image and a 50-unit avatar. setData must
 * run before the first draw, because onDraw reads entry and time without checks. setData computes
 * the time, icon and text layout, and onLayout rebuilds the text once the view has a real width.
 * setBitmap supplies the images, and their corners are rounded at draw time under hardware
 * acceleration or pre-masked into copies otherwise. A press leaves bg's sticky selection set until
 * deselect() clears it.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import com.syvitix.android.DialogEntry;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.R;

import java.util.ArrayList;
import java.util.List;

public class DialogEntryView extends View {
	
	private HighlightDrawable bg;
	private Paint titlePaint, textPaint, clearPaint, overPaint, onlinePaint, unreadPaint;
	/**
	 * In software mode photo and photo2 hold rounded copies made by setBitmap; under acceleration
	 * they hold the bitmaps as given.
	 */
	private Bitmap placeholder, photo, photo2;
	private Drawable photoShadow, attachIcon;
	private Paint timePaint;
	private DialogEntry entry;
	private boolean isAccelerated=false, search;
	private String time, dir;
	private CharSequence text;
	private Layout textLayout;
	private long lastPressed;
	private Paint dirPaint;
	
	public DialogEntryView(Context context) {
		super(context);
		// Read once here; the xfermodes below and the rounding path in setBitmap and onDraw all
		// depend on this value.
		isAccelerated=Global.isHardwareAccelerated(this);
		bg=new HighlightDrawable();
		titlePaint=new Paint();
		titlePaint.setTypeface(Global.boldFont);
		titlePaint.setTextSize(Global.scale(15));
		titlePaint.setAntiAlias(true);
		textPaint=new Paint();
		textPaint.setTypeface(Global.regFont);
		textPaint.setTextSize(Global.scale(14));
		textPaint.setAntiAlias(true);
		
		clearPaint=new Paint();
		// clearPaint is only used in onDraw's accelerated branch, where CLEAR punches a
		// transparent rounded hole for the avatar.
		if(isAccelerated)
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setColor(0xff000000);
		clearPaint.setAntiAlias(true);
		
		overPaint=new Paint();
		// DST_OVER paints the avatar beneath what is already drawn, so it shows only inside the
		// transparent hole cut by clearPaint, which gives it rounded corners.
		if(isAccelerated)
			overPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		overPaint.setFilterBitmap(true);
		
		photoShadow=getResources().getDrawable(R.drawable.bg_news_photo_shadow);
		
		timePaint=new Paint();
		timePaint.setColor(0xffaaaaaa);
		timePaint.setTextSize(Global.scale(12));
		timePaint.setTypeface(Global.regFont);
		timePaint.setAntiAlias(true);
		
		placeholder=Global.getResBitmap(getResources(), R.drawable.photo_loading);
		onlinePaint=new Paint();
		onlinePaint.setColor(0xff8ca6c6);
		onlinePaint.setAntiAlias(true);
		onlinePaint.setTextSize(Global.scale(12));
		
		unreadPaint=new Paint();
		unreadPaint.setColor(0xffe9eef5);
		unreadPaint.setAntiAlias(true);
		
		// Without acceleration the placeholder is rounded once here: an opaque rounded rect is
		// drawn, then SRC_IN keeps only the placeholder pixels that fall inside it.
		if(!isAccelerated){
			Bitmap tmp=Bitmap.createBitmap(Global.scale(50), Global.scale(50), Bitmap.Config.ARGB_8888);
			Canvas c=new Canvas(tmp);
			Paint paint=new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xff000000);
			c.drawRoundRect(new RectF(0, 0, Global.scale(50), Global.scale(50)), Global.scale(3), Global.scale(3), paint);
			paint.setFilterBitmap(true);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			c.drawBitmap(placeholder, null, new Rect(0, 0, Global.scale(50), Global.scale(50)), paint);
			placeholder=tmp;
		}
	}
	
	public void setData(DialogEntry e, boolean _search){
		// The layout request is made while search still holds the old value, so only a real toggle
		// triggers it.
		if(search!=_search)
			requestLayout();
		entry=e;
		search=_search;
		// Only incoming unread messages get the tinted background.
		bg.setUnread(!e.readState && !e.isOut);
		time=Global.langDateShort(e.time);
		// Cleared first so that an entry without an attachment does not keep the icon from an
		// earlier setData call.
		attachIcon=null;
		if(e.attachmentType!=-1){
		// 0 photo, 1 audio, 2 video, 3 doc, 4 and 6 forward, 5 geo; any other value leaves no
		// icon.
		switch(e.attachmentType){
		case 0:
			attachIcon=getResources().getDrawable(R.drawable.ic_msg_attach_photo);
			break;
		case 2:
			attachIcon=getResources().getDrawable(R.drawable.ic_msg_attach_video);
			break;
		case 3:
			attachIcon=getResources().getDrawable(R.drawable.ic_msg_attach_doc);
			break;
		case 6:
		case 4:
			attachIcon=getResources().getDrawable(R.drawable.ic_msg_attach_fwd);
			break;
		case 5:
			attachIcon=getResources().getDrawable(R.drawable.ic_msg_attach_geo);
			break;
		case 1:
			attachIcon=getResources().getDrawable(R.drawable.ic_msg_attach_audio);
			break;
		default:
			attachIcon=null;
			break;
		}
		}
		
		if(search)
		dir=getResources().getString(e.isOut ? R.string.msg_out : R.string.msg_in);
		
		// Must follow the icon choice, because updateText subtracts the icon width from the text
		// width.
		updateText();
		
		invalidate();
	}
	
	@Override
	public void onMeasure(int w, int h){
		// The spec mode is ignored: the row always takes the full offered width and a fixed
		// height.
		w=MeasureSpec.getSize(w);
		setMeasuredDimension(w, Global.scale(66));
	}
	
	public void setBitmap(Bitmap b, int pos){
		// A null bitmap clears the slot. Under acceleration the raw bitmap is stored, because
		// onDraw rounds it while drawing.
		if(isAccelerated || b==null){
			if(pos==0)
				photo=b;
			else
				photo2=b;
			invalidate();
			return;
		}
		// pos 0 is the avatar, masked at 50 units; every other pos is the small image, masked at
		// 30 units.
		int size=pos==0 ? 50 : 30;
		Bitmap tmp=Bitmap.createBitmap(Global.scale(size), Global.scale(size), Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(tmp);
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff000000);
		c.drawRoundRect(new RectF(0, 0, Global.scale(size), Global.scale(size)), Global.scale(3), Global.scale(3), paint);
		paint.setFilterBitmap(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(b, null, new Rect(0, 0, Global.scale(size), Global.scale(size)), paint);
		if(pos==0)
			photo=tmp;
		else
			photo2=tmp;
		invalidate();
	}
	
	private void updateText(){
		// mx is the left margin reserved for the small image. It is 0 for an incoming message
		// whose profile uid is at most 2000000000. Otherwise it is 45 units for an outgoing unread
		// message and 35 units in every other case.
		int mx=(!entry.isOut && entry.profile.uid<=2000000000) ? 0 : Global.scale(entry.isOut && !entry.readState ? 45 : 35);
		// Available text width. For example, at scale 1 with a width of 480, no icon and mx 0: 480
		// - 71 = 409.
		int tfw=getWidth()-Global.scale(68+3)-(attachIcon!=null ? (attachIcon.getIntrinsicWidth()+Global.scale(5)) : 0)-mx;
		// With a margin or an icon the preview is a single ellipsized line; otherwise it may wrap
		// to two lines through LineBreaker.
		if(mx>0 || attachIcon!=null){
			text=TextUtils.ellipsize(entry.displayableLastMessage, new TextPaint(textPaint), tfw, TextUtils.TruncateAt.END);
			// The layout is as wide as the view, which is at least tfw, so the already ellipsized
			// text stays on one line.
			textLayout=new StaticLayout(text, new TextPaint(textPaint), getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			return;
		}
		LineBreaker br=new LineBreaker();
		try{
		// This allows at most 2 lines with "..." as the ellipsis. If it throws, the lines
		// collected so far are still used below.
		br.breakText(entry.displayableLastMessage.toString(), "...", "", 2, tfw, new TextPaint(textPaint));
		}catch(Exception x){
			Log.e("vk", "error breaking '"+entry.displayableLastMessage+"'", x);
		}
		SpannableStringBuilder b=new SpannableStringBuilder();
		int i=0;
		// Ranges are inclusive index pairs. Every line but the last has a leading space dropped
		// (LineBreaker can carry a space over) and ends with a newline.
		for(int[] range:br.mLines){
			if(i<br.mLines.size()-1){
				CharSequence seq=entry.displayableLastMessage.subSequence(range[0], range[1]+1);
				if(seq.length()>0 && seq.charAt(0)==' ')
					seq=seq.subSequence(1, seq.length());
				b.append(seq);
				b.append("\n");
			}else{
				if(br.mRequiredEllipsis){
					// The final index of the range is left out before "..." is appended. Math.max
					// keeps the end from falling below the start for a range such as {10,9}, which
					// is left by a newline.
					b.append(entry.displayableLastMessage.subSequence(range[0], Math.max(range[0], range[1])));
					b.append("...");
				}else{
					CharSequence seq=entry.displayableLastMessage.subSequence(range[0], range[1]+1);
					if(seq.length()>0 && seq.charAt(0)==' ')
						seq=seq.subSequence(1, seq.length());
					b.append(seq);
				}
			}
			i++;
		}
		text=b;
        textLayout=new StaticLayout(text, new TextPaint(textPaint), getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	}
	
	protected void drawableStateChanged () {
		// bg keeps this array, and its isSelected reads it later for the press and selection
		// highlight.
		bg.setState(getDrawableState());
		if(attachIcon!=null)
			attachIcon.setState(getDrawableState());
		invalidate();
	}
	
	public void onLayout(boolean changed, int l, int t, int r, int b){
		// updateText depends on getWidth(), so text built in setData before the view had its width
		// is rebuilt once the bounds change.
		if(changed){
			if(entry!=null){
				updateText();
			}
		}
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	public void setSelected(boolean sel){
		// While bg's sticky selection is on, requests to unselect are ignored; deselect() bypasses
		// this through super.
		if(bg.isSel() && !sel)
			return;
		super.setSelected(sel);
	}
	
	@Override
	public void setPressed(boolean p){
		super.setPressed(p);
		// A press turns the sticky selection on, and releasing does not turn it off; only
		// deselect() clears it.
		if(p)
			bg.setSel(p);
		invalidate();
	}
	
	public void deselect(){
		super.setSelected(false);
		super.setPressed(false);
		lastPressed=System.currentTimeMillis();
		bg.setSel(false);
		invalidate();
	}
	
	public void onDraw(Canvas c){
		bg.setBounds(0, 0, getWidth(), getHeight());
		bg.draw(c);
		c.save();
		// The name is clipped 50 units short of the right edge, which keeps it out of the time
		// column.
		c.clipRect(new Rect(0,0,getWidth()-Global.scale(50), getHeight()));
		titlePaint.setColor((isSelected() || isPressed() || bg.isSel()) ? 0xffffffff : 0xff222222);
		c.drawText(entry.profile.fullName, Global.scale(68), titlePaint.descent()-titlePaint.ascent()+Global.scale(3), titlePaint);
		c.restore();
		textPaint.setColor((isSelected() || isPressed() || bg.isSel()) ? 0xffffffff : 0xff666666);
		c.save();
		
		boolean hasImg=text instanceof Spannable && ((Spannable)text).getSpans(0, text.length(), ImageSpan.class).length>0;
		
		int mx=(!entry.isOut && entry.profile.uid<=2000000000) ? 0 : Global.scale(entry.isOut && !entry.readState ? 40 : 35);
		// The tinted bubble behind the preview is drawn only for an outgoing unread message while
		// the row shows no highlight.
		if(mx>0 && entry.isOut && !entry.readState && !isSelected() && !isPressed() && !bg.isSel())
			c.drawRoundRect(new RectF(mx-Global.scale(5)+Global.scale(68), (int)(titlePaint.descent()-titlePaint.ascent()+Global.scale(11)), getWidth()-Global.scale(5), (int)(titlePaint.descent()-titlePaint.ascent())+Global.scale(30)+Global.scale(11)), Global.scale(2), Global.scale(2), unreadPaint);
		if(mx>0 || attachIcon!=null){
			// This path places the text one line height below the name plus 2 units. The two-line
			// path below uses the average line height minus 8 units.
			c.translate(Global.scale(68)+(attachIcon!=null ? (attachIcon.getIntrinsicWidth()+Global.scale(5)) : 0)+mx, titlePaint.descent()-titlePaint.ascent()+(textLayout.getHeight()/textLayout.getLineCount())+Global.scale(2));
		}else{
			c.translate(Global.scale(68), titlePaint.descent()-titlePaint.ascent()+(textLayout.getHeight()/textLayout.getLineCount()*1f)-Global.scale(8));
		}
		// The layout was built with its own copy of textPaint, so the colour chosen above reaches
		// it only through this copy.
		textLayout.getPaint().set(textPaint);
		textLayout.draw(c);
		c.restore();
		
		if(mx>0 && photo2!=null){
			// The small image is 30 units square at x 68, in the same vertical band as the unread
			// bubble.
			c.drawBitmap(photo2, null, new Rect(Global.scale(68), (int)(titlePaint.descent()-titlePaint.ascent()+Global.scale(11)), Global.scale(68)+Global.scale(30), (int)(titlePaint.descent()-titlePaint.ascent())+Global.scale(30)+Global.scale(11)), null);
		}
		
		timePaint.setColor((isSelected() || isPressed() || bg.isSel()) ? 0xffffffff : 0xffaaaaaa);
		Rect tbounds=new Rect();
		timePaint.getTextBounds(time, 0, time.length(), tbounds);
		// The time is right-aligned 7 units from the edge, using its measured bounds.
		c.drawText(time, getWidth()-tbounds.width()-Global.scale(7), timePaint.descent()-timePaint.ascent()+Global.scale(6), timePaint);
		
		if(attachIcon!=null){
			// The icon follows the sticky selection here and not the view's own drawable state.
			attachIcon.setState(bg.isSel() ? new int[]{android.R.attr.state_pressed} : null);
			attachIcon.setBounds(Global.scale(68)+mx, Global.scale(38), Global.scale(68)+attachIcon.getIntrinsicWidth()+mx, Global.scale(38)+attachIcon.getIntrinsicHeight());
			attachIcon.draw(c);
		}
		
		onlinePaint.setColor((isSelected() || isPressed() || bg.isSel()) ? 0xffffffff : 0xff8ca6c6);
		if(entry.profile.online>0){
			titlePaint.getTextBounds(entry.profile.fullName, 0, entry.profile.fullName.length(), tbounds);
			// The dot sits 10 units past the end of the name, since 68 + 10 = 78.
			c.drawCircle(tbounds.width()+Global.scale(78), Global.scale(16), Global.scale(3), onlinePaint);
		}
		
		if(isAccelerated){
			c.drawRoundRect(new RectF(Global.scale(8), Global.scale(8), Global.scale(58), Global.scale(58)), Global.scale(3), Global.scale(3), clearPaint);
			c.drawBitmap(photo!=null ? photo : placeholder, null, new Rect(Global.scale(8), Global.scale(8), Global.scale(58), Global.scale(58)), overPaint);
		}else{
			// In software mode the bitmap is already a rounded copy and is drawn unscaled at (8,
			// 8).
			c.drawBitmap(photo!=null ? photo : placeholder, Global.scale(8), Global.scale(8), null);
		}
	}
	
	/**
	 * A greedy line breaker that measures text one character at a time. It records each line as an
	 * inclusive [start, end] index pair in mLines. It sets mRequiredEllipsis when text is still
	 * left after maxLine lines.
	 */
	private static class LineBreaker{
		
		public boolean getRequiredEllipsis() {
			return mRequiredEllipsis;
		}

		public List<int[]> getLines() {
			return mLines;
		}

		public float getLengthLastEllipsizedLine() {
			return mLengthLastLine;
		}

		public float getLengthLastEllipsizedLinePlusEllipsis() {
			return mLengthLastLine+mLengthEllipsis;
		}

		public float getLengthEllipsis() {
			return mLengthEllipsis;
		}

		public float getLengthEllipsisMore() {
			return mLengthEllipsisMore;
		}

		private boolean mRequiredEllipsis = false;
	    private ArrayList<int[]> mLines = new ArrayList<int[]>();
	    private float mLengthLastLine = 0;
	    private float mLengthEllipsis = 0;
	    private float mLengthEllipsisMore = 0;
	    
	    public int breakText(String source, 
	    					 int width, 
	    					 TextPaint paint) {
			// This overload uses no ellipsis and no line limit.
			return breakText(source, null, null, -1, width, paint);
	    }
	    
	    /**
	     * width -1 skips breaking and yields one range {0, length}. maxLine -1 means no limit.
	     * A word with no space before it on its line is broken at the width instead. Returns 0
	     * for no lines, the full source width for one line, or the width in effect at the end.
	     */
	    public int breakText(String source,
					  		 String ellipsis,
					  		 String ellipsisMore,
					  		 int maxLine, 
					  		 int width, 
					  		 TextPaint paint) {
	    	int w = 0;
	    	mLines.clear();
	    	mRequiredEllipsis = false;
	    	mLengthLastLine = 0;
			mLengthEllipsis = 0;
			mLengthEllipsisMore = 0;
			if(width != -1) {
				boolean breakWords = true;
				float lengthThisLine = 0;
				int posStartThisLine = -1;
				if(ellipsis != null)
					mLengthEllipsis = paint.measureText(ellipsis);
				if(ellipsisMore != null)
					mLengthEllipsisMore = paint.measureText(ellipsisMore);
				for(int pos=0; pos<source.length(); pos++) {
					if (posStartThisLine==-1) posStartThisLine=pos;
					// This is checked before each character, so the ellipsis flag is set only when
					// characters are still left once maxLine lines are filled.
					if(mLines.size() == maxLine) {
						mRequiredEllipsis = true;
						break;
					}
					// Each character is measured alone, so kerning between characters is not
					// counted.
					float widthOfChar = paint.measureText(String.valueOf(source.charAt(pos)));
					boolean newLineRequired = false;
					if (source.charAt(pos)=='\n'){
						newLineRequired=true;
						// A newline ends the line at the character before it; the newline itself
						// is in no range.
						mLines.add(new int[]{posStartThisLine,pos-1});
					} else {
						// A break is triggered when adding this character would reach the width,
						// not only exceed it.
						if(lengthThisLine+widthOfChar >= width) {
							newLineRequired = true;
							if ((source.charAt(pos) != ' ') && breakWords) {
								// Go back to the last space and end the line there
								int newPos = pos;
								boolean rewind;
								do {
									rewind = source.charAt(newPos) != ' ';
									if(rewind) newPos--;
								} while(rewind && newPos >= 0);
								// If no space exists since the line start, the word is cut at the
								// previous character, or at the line start itself when the line
								// holds only one character.
								if(newPos<posStartThisLine) newPos = Math.max(pos-1, posStartThisLine);
								pos = newPos;
								mLines.add(new int[]{posStartThisLine,pos});
							} else {
								// The overflowing character is moved back so that it is measured
								// again as the first character of the next line.
								pos--;
								mLines.add(new int[]{posStartThisLine,pos});
							}
						}
					}
					if(newLineRequired) {
						lengthThisLine = 0;
			        	posStartThisLine = -1;
						// On entering the last allowed line, the width shrinks by the ellipsis
						// widths and words may be cut anywhere, which leaves room for the
						// ellipsis. For example, 409 minus a 12-pixel "..." gives 397.
						if(mLines.size() == (maxLine - 1)) {
							int intWidth = (int)(width - (mLengthEllipsis + mLengthEllipsisMore));
							breakWords = false;
							width = intWidth;
						}
					} else {
						lengthThisLine += widthOfChar;
						// The final character closes the open line, because no later break will
						// add it.
						if(pos == source.length() - 1)
							mLines.add(new int[]{posStartThisLine,pos});
					}
				}
				// Measure the last line when the text had to be ellipsized
				if(mRequiredEllipsis) {
					int[] pairLast = mLines.get(mLines.size()-1);
					mLengthLastLine = paint.measureText(source.substring(pairLast[0], pairLast[1]+1));
				}
                if (mLines.size() == 0) {
                    w = 0;
                } else if (mLines.size() == 1) {
                    w = (int) (paint.measureText(source) + 0.5f);
                } else {
                    w = width;
                }
			} else {
				mLines.add(new int[]{0,source.length()});
				w = (int) (paint.measureText(source) + 0.5f);
			}
			return w;
	    }
	}

	
}
