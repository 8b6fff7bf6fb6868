/*
 * Paints a list-row background. Unless selected, it fills the bounds with a light tint when unread
 * or with white otherwise. When selected it draws the highlight_pressed drawable; otherwise it
 * draws a one-pixel top divider unless the row is marked first. Selected means the sticky isSel
 * flag is on, or the last state array holds pressed or selected.
 */
package com.syvitix.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.syvitix.android.R;
import com.syvitix.android.VKApplication;

public class HighlightDrawable extends Drawable {

	/**
	 * Empty, not null, so isSelected can loop over it before any setState call.
	 */
	private int[] state=new int[0];
	private boolean isSel=false, isFirst=false, isUnread=false;
	private Paint divPaint=new Paint();
	private Drawable hlDrawable=VKApplication.context.getResources().getDrawable(R.drawable.highlight_pressed);
	
	public HighlightDrawable(){
		divPaint.setColor(0xffdbdbdb);
		divPaint.setStrokeWidth(1);
	}
	
	
	@Override
	public void draw(Canvas c) {
		if(!isSelected()){
			if(isUnread){
				Paint p=new Paint();
				// The same tint that DialogEntryView uses for its unread bubble.
				p.setColor(0xffe9eef5);
				c.drawRect(getBounds(), p);
			}else{
				Paint p=new Paint();
				p.setColor(0xffffffff);
				c.drawRect(getBounds(), p);
			}
		}
		if(isSelected()){
			Rect r=getBounds();
			hlDrawable.setBounds(r);
			hlDrawable.draw(c);
		}else if(!isFirst){
			Rect r=getBounds();
			c.drawLine(r.left, r.top, r.right, r.top, divPaint);
		}
	}
	
	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	@Override
	public boolean isStateful(){
		return true;
	}
	
	@Override
	public boolean setState(int[] state){
		this.state=state;
		// It returns true and invalidates only when the new state contains pressed or selected; a
		// state without them is stored and returns false.
		for(int s:state)
			if(s==android.R.attr.state_pressed || s==android.R.attr.state_selected){
				invalidateSelf();
				return true;
			}
		return false;
	}
	
	public boolean isSelected(){
		if(isSel)
			return true;
		for(int s:state)
			if(s==android.R.attr.state_pressed || s==android.R.attr.state_selected){
				return true;
			}
		return false;
	}
	
	public boolean isSel(){
		return isSel;
	}
	
	public void setSel(boolean isSel){
		this.isSel=isSel;
		// setSel invalidates at once, but setFirst and setUnread take effect only at the next
		// draw.
		invalidateSelf();
	}
	public void setFirst(boolean isFirst){
		this.isFirst=isFirst;
	}
	public void setUnread(boolean isUnread){
		this.isUnread=isUnread;
	}
}
