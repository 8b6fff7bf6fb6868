/*
 * TextView that, on each draw, compares its own pressed state with wasPressed and resets the
 * shadow color only when the state has changed.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class StateShadowTextView2 extends TextView
{
	boolean wasPressed=false;

	public StateShadowTextView2(Context _context)
	{
		super(_context);
	}
	public StateShadowTextView2(Context _context, AttributeSet attrs)
	{
		super(_context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(wasPressed != isPressed()){
			if(isPressed()){
				setShadowLayer(0.000001f, 0, 1, 0xff1d3a5b);
				wasPressed=true;
			}else{
				setShadowLayer(0.000001f, 0, 1, 0xffffffff);
				wasPressed=false;
			}
		}
		super.onDraw(canvas);
	}
}
