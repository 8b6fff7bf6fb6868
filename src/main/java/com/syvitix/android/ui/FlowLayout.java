package com.syvitix.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, going on to the next line when the width runs out; a
 * line is as high as its highest child. It honours the children's sizes and margins and wraps
 * its content.
 */
public class FlowLayout extends ViewGroup {
	public FlowLayout(Context context){
		super(context);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p){
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams(){
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p){
		return new MarginLayoutParams(p);
	}

	/** Places the children (when layout is true) and gives the size they take: {width, height}. */
	private int[] flow(int maxWidth, boolean layout){
		int x=getPaddingLeft(), y=getPaddingTop(), lineH=0, w=0;
		for(int i=0;i<getChildCount();i++){
			View v=getChildAt(i);
			if(v.getVisibility()==GONE)
				continue;
			MarginLayoutParams lp=(MarginLayoutParams)v.getLayoutParams();
			int cw=v.getMeasuredWidth()+lp.leftMargin+lp.rightMargin, ch=v.getMeasuredHeight()+lp.topMargin+lp.bottomMargin;
			if(x>getPaddingLeft() && x+cw>maxWidth-getPaddingRight()){
				x=getPaddingLeft();
				y+=lineH;
				lineH=0;
			}
			if(layout)
				v.layout(x+lp.leftMargin, y+lp.topMargin, x+lp.leftMargin+v.getMeasuredWidth(), y+lp.topMargin+v.getMeasuredHeight());
			x+=cw;
			w=Math.max(w, x);
			lineH=Math.max(lineH, ch);
		}
		return new int[]{w+getPaddingRight(), y+lineH+getPaddingBottom()};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int max=MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		for(int i=0;i<getChildCount();i++)
			measureChildWithMargins(getChildAt(i), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
		int[] size=flow(max, false);
		setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		flow(r-l, true);
	}
}
