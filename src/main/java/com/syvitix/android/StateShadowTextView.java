/*
 * TextView whose text shadow follows the pressed state of its parent view rather than its own, so
 * a pressed container recolors this label.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class StateShadowTextView extends TextView
{
	boolean wasPressed=false;

	public StateShadowTextView(Context _context)
	{
		super(_context);
	}
	public StateShadowTextView(Context _context, AttributeSet attrs)
	{
		super(_context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The parent must be a View, or this cast throws on every draw.
		if(wasPressed != ((View)getParent()).isPressed()){
			if(((View)getParent()).isPressed()){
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
