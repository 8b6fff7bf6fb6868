/*
 * Draws an animated indeterminate progress bar: a rounded light track with translucent diagonal
 * stripes that shift right on each draw. Every draw advances the stripe offset and, while the
 * drawable is visible, invalidates itself, so the animation needs no outside timer.
 */
package com.syvitix.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.syvitix.android.Global;

public class IndeterminateHorizontalDrawable extends Drawable{

	private Paint fgPaint, bgPaint, erasePaint, xbgPaint, xfgPaint;
	private int offset, maxOffset;
	
	public IndeterminateHorizontalDrawable(){
		fgPaint = new Paint();
		fgPaint.setColor(0x807290b1);
		fgPaint.setAntiAlias(true);
		fgPaint.setStrokeWidth(Global.scale(10));
		fgPaint.setStrokeCap(Paint.Cap.BUTT);
		bgPaint = new Paint();
		bgPaint.setColor(0xfff0f0f0);
		bgPaint.setAntiAlias(true);
		erasePaint = new Paint();
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		erasePaint.setAntiAlias(true);
		xbgPaint = new Paint(bgPaint);
		xbgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		xfgPaint = new Paint(fgPaint);
		xfgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		maxOffset = Global.scale(40);
	}
	
	@Override
	public void draw(Canvas c) {
		// Hardware canvases get the rounded outline by clearing it and then drawing stripes and
		// background with DST_OVER under a plain rectangle clip; software canvases fill the track
		// and clip to a rounded path instead.
		boolean hw=Build.VERSION.SDK_INT>=11 && c.isHardwareAccelerated();
		Rect bnd=getBounds();
		if(hw)
			c.drawRoundRect(new RectF(bnd), bnd.height()/2, bnd.height()/2, erasePaint);
		else
			c.drawRoundRect(new RectF(bnd), bnd.height()/2, bnd.height()/2, bgPaint);
		c.save();
		if(hw)
			c.clipRect(bnd);
		else{
			Path path=new Path();
			path.addRoundRect(new RectF(bnd), bnd.height()/2, bnd.height()/2, Path.Direction.CCW);
			c.clipPath(path);
		}
		c.translate(bnd.left, bnd.top);
		// Stripes sit scale(40) apart and start at i = -1 so the left edge stays covered as offset
		// pushes them right; each line overshoots top and bottom by scale(20) so its ends fall
		// outside the clip.
		for(int i=-1;i<100 && Global.scale(40)*i<=bnd.width();i++){
			c.drawLine(i*Global.scale(40)-Global.scale(20)+offset, bnd.height()+Global.scale(20f), (i+1)*Global.scale(40)+Global.scale(20)+offset, -Global.scale(20f), hw ? xfgPaint : fgPaint);
		}
		// maxOffset equals the stripe spacing, so the wrap is seamless: at scale 1, offset 39 goes
		// to 40 and then to 0, which draws the same pattern.
		offset+=Global.scale(1);
		offset%=maxOffset;
		c.restore();
		if(hw)
			c.drawRect(new RectF(bnd), xbgPaint);
		if(isVisible())
			invalidateSelf();
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
