/*
 * Button whose text shadow sits one pixel above the text and uses one color, opaque when enabled
 * and half-transparent when disabled.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class StateShadowButton extends Button
{
	boolean wasEnabled=false;

	public StateShadowButton(Context context)
	{
		super(context);
	}
	public StateShadowButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		setShadowLayer(0.000001f, 0, -1, enabled ? 0xff22508d : 0x8022508d);
		super.setEnabled(enabled);
	}
}
