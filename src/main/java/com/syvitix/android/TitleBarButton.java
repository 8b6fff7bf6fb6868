/*
 * Bold, white title-bar button built from a label, an icon resource id, or both. The constructor
 * and setBtnText choose the content the same way. An icon alone, or an icon with text, becomes
 * HTML with an img tag, which Html.fromHtml resolves through this object's getDrawable; text alone
 * is set directly. The disabled state dims the text to half alpha.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.Button;

public class TitleBarButton extends Button implements Html.ImageGetter
{
	String text;
	/**
	 * 0 means no icon.
	 */
	int iconID;
	
	public TitleBarButton(Context _context, String _text, int _iconID)
	{
		super(_context);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT );
        params.setMargins( 0, 0, 0, 0 );
        this.setLayoutParams( params );
		Drawable bg=getResources().getDrawable(R.drawable.bg_titlebtn);
		setBackgroundDrawable(bg);
		setShadowLayer(0.000001f, 0, -1, 0xff000000);
		setTextColor(0xffffffff);
		setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));
		setTextSize(12);
		text=_text;
		iconID=_iconID;
		// With neither text nor an icon, this throws IllegalArgumentException.
		if(text==null && iconID!=0){
			setText(Html.fromHtml("<img src='icon'/>", this, null));
		}else if(text!=null && iconID==0){
			setText(text);
		}else if(text!=null && iconID!=0){
			setText(Html.fromHtml("<img src='icon'/> "+text, this, null));
		}else{
			throw new IllegalArgumentException("icon=null & text=null. WTF?");
		}
		// 10 dp horizontal padding and a 39 dp minimum width, converted to pixels with the display
		// density.
		setPadding((int)(10.0*Global.displayDensity), 0, (int)(Global.displayDensity*10.0), 0);
		setMinWidth((int)(39f*Global.displayDensity));
	}
	
	@Override
	public Drawable getDrawable(String id)
	{
		// Ignores the src name and returns the iconID drawable, bounded to its intrinsic size so
		// the image span takes up space.
		Drawable d=getResources().getDrawable(iconID);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
	
	public void setActiveBG(){
		setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_title_active));
	}
	
	@Override
	public void setEnabled(boolean state){
		super.setEnabled(state);
		setTextColor(state ? 0xffffffff : 0x80ffffff);
	}
	
	public void setBtnText(String txt)
	{
		text=txt;
		if(text==null && iconID!=0){
			setText(Html.fromHtml("<img src='icon'/>", this, null));
		}else if(text!=null && iconID==0){
			setText(text);
		}else if(text!=null && iconID!=0){
			setText(Html.fromHtml("<img src='icon'/> "+text, this, null));
		}else{
			throw new IllegalArgumentException("icon=null & text=null. WTF?");
		}
	}
}
