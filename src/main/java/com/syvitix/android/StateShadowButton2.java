/*
 * Button that switches its one-pixel-below text shadow to a second color while pressed. The
 * one-argument constructor also sets a fixed background, text color, size and bold face; the
 * attribute constructors leave these to XML.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class StateShadowButton2 extends Button
{
	boolean wasPressed=false;

	public StateShadowButton2(Context _context)
	{
		super(_context);
		setBackgroundResource(R.drawable.load_btn);
		setTextColor(0xff577196);
		setShadowLayer(0.000001f, 0, 1, 0xffffffff);
		setTextSize(14);
		setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));
	}
	public StateShadowButton2(Context _context, AttributeSet attrs)
	{
		super(_context, attrs);
	}
	public StateShadowButton2(Context _context, AttributeSet attrs, int defStyle)
	{
		super(_context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Comparing with the last applied state means setShadowLayer runs only when the pressed
		// state changes, not on every draw.
		if(wasPressed!=isPressed()){
			if(isPressed()){
				setShadowLayer(0.000001f, 0, 1, 0xffe6eaf1);
				wasPressed=true;
			}else{
				setShadowLayer(0.000001f, 0, 1, 0xffffffff);
				wasPressed=false;
			}
		}
		super.onDraw(canvas);
	}
}
