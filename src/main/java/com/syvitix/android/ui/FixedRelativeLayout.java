/*
 * Extends HLRelativeLayout. A real measure pass runs only when allowed; after that, every later
 * pass reports the cached size whatever specs the parent offers, so a parent offering a new size
 * still gets the old one.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.syvitix.android.HLRelativeLayout;

// Measures once and keeps that size until allowResize() is called.
public class FixedRelativeLayout extends HLRelativeLayout {
    private int w, h;
    private boolean allowResize = true;
    private long lastPressed;
    
    public FixedRelativeLayout(Context context) {
        super(context);
    }

    public FixedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
        if (allowResize) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            w = getMeasuredWidth();
            h = getMeasuredHeight();
            // Cleared after caching, so each allowResize() buys exactly one real measurement.
            allowResize = false;
        } else {
            setMeasuredDimension(w, h);
        }
    }
    
    /**
     * This does not request a layout itself, so the new size appears only at the next measure pass
     * that something else triggers.
     */
    public void allowResize(){
    	allowResize=true;
    }
}
