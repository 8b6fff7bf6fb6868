package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that can draw its scrollbar thumb at a fixed size (overrideScroll), as the app's
 * lists do, however long the grid is.
 */
public class XGridView extends GridView {
	private static final int SCROLLBAR_SIZE=200;
	public boolean overrideScroll;

	public XGridView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	protected int computeVerticalScrollExtent(){
		if(!overrideScroll)
			return super.computeVerticalScrollExtent();
		return super.computeVerticalScrollExtent()<super.computeVerticalScrollRange() ? SCROLLBAR_SIZE : super.computeVerticalScrollExtent();
	}

	@Override
	protected int computeVerticalScrollOffset(){
		if(!overrideScroll)
			return super.computeVerticalScrollOffset();
		int max=super.computeVerticalScrollRange()-super.computeVerticalScrollExtent();
		if(max<=0)
			return 0;
		return (int)((super.computeVerticalScrollRange()-SCROLLBAR_SIZE)*(float)Math.max(super.computeVerticalScrollOffset(), 0)/max);
	}
}
