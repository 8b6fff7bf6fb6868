package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvitix.android.ui.HighlightDrawable;

/**
 * A list row that can drop its press and selection highlight (deselect), as when the list
 * scrolls or a drag is cancelled. A press within 300 ms after that is ignored, so the same touch
 * does not light the row again.
 */
public class HLLinearLayout extends LinearLayout {
	private long lastPressed;

	public HLLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed){
		if(pressed && System.currentTimeMillis()-lastPressed<300) return;
		super.setPressed(pressed);
	}

	public void deselect(){
		super.setSelected(false);
		super.setPressed(false);
		lastPressed=System.currentTimeMillis();
		if(getBackground() instanceof HighlightDrawable)
			((HighlightDrawable)getBackground()).setSel(false);
		invalidate();
	}
}
