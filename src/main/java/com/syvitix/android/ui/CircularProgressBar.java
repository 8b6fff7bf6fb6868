package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syvitix.android.Global;

/**
 * A ring that fills clockwise with the progress of a download. setProgress may be called on any
 * thread; a fraction that isn't a number (0 of 0 bytes) shows as nothing done.
 */
public class CircularProgressBar extends View {
	private volatile float progress;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect=new RectF();

	public CircularProgressBar(Context context, AttributeSet attrs){
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Global.scale(4));
	}

	/** fraction: 0 to 1. */
	public void setProgress(double fraction){
		progress=Double.isNaN(fraction) ? 0 : (float)Math.max(0, Math.min(1, fraction));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas c){
		float s=paint.getStrokeWidth()/2;
		rect.set(getPaddingLeft()+s, getPaddingTop()+s, getWidth()-getPaddingRight()-s, getHeight()-getPaddingBottom()-s);
		paint.setColor(0x55FFFFFF);
		c.drawOval(rect, paint);
		paint.setColor(0xFFFFFFFF);
		c.drawArc(rect, -90, 360*progress, false, paint);
	}
}
