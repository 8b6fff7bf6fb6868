/*
 * Clips the image and the title strip to a rounded rectangle inside the padding, then draws the
 * overlay after the clip is lifted, centred on the whole view. The setters only store the value
 * and invalidate; all drawing happens in onDraw.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.ImageView;

import com.syvitix.android.Global;

/**
 * An ImageView with rounded corners (setCornerRadius), with an overlay bitmap drawn in its middle
 * (a play sign, a map pin) and a title (a file name) along its bottom edge.
 */
public class RoundedImageView extends ImageView {
	private int cornerRadius;
	private Bitmap overlay;
	private String title;
	private Path clip=new Path();
	private RectF rect=new RectF();
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context){
		super(context);
	}

	public void setCornerRadius(int px){
		cornerRadius=px;
		invalidate();
	}

	public void setOverlay(Bitmap b){
		overlay=b;
		invalidate();
	}

	public void setTitle(String t){
		title=t;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c){
		// The padding box is the one rectangle used for the clip and for the title strip.
		rect.set(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
		c.save();
		clip.reset();
		clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		// Clipping before super.onDraw cuts the bitmap's corners; the clip holds until restore.
		c.clipPath(clip);
		super.onDraw(c);
		if(title!=null && title.length()>0){
			paint.setTextSize(Global.scale(12));
			// A translucent black strip along the bottom edge of the padding box keeps the white
			// text readable on any image.
			float bh=Global.scale(20);
			paint.setColor(0x99000000);
			c.drawRect(rect.left, rect.bottom-bh, rect.right, rect.bottom, paint);
			paint.setColor(0xFFFFFFFF);
			// Leaves 4 scaled units of margin on each side; longer titles end in an ellipsis.
			String t=TextUtils.ellipsize(title, new android.text.TextPaint(paint), rect.width()-Global.scale(8), TextUtils.TruncateAt.END).toString();
			// Centres the text vertically in the strip: with ascent -11 and descent 3 the baseline
			// sits 4 below the strip's middle.
			c.drawText(t, rect.left+Global.scale(4), rect.bottom-bh/2-(paint.descent()+paint.ascent())/2, paint);
		}
		// The overlay is drawn after restore, so the rounded clip doesn't cut it.
		c.restore();
		if(overlay!=null)
			c.drawBitmap(overlay, (getWidth()-overlay.getWidth())/2, (getHeight()-overlay.getHeight())/2, null);
	}
}
