package com.syvitix.android.ui;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitix.android.Global;

/**
 * A list made of sections, one after another: each section is a header row (when
 * isSectionHeaderVisible) with its title, drawn here, then its items, drawn by
 * getView(section, item, view). View types: 0 items, 1 headers, 2.. the subclass's extra types.
 */
public abstract class MultiSectionAdapter extends BaseAdapter {
	public abstract int getSectionCount();

	public abstract int getItemCount(int section);

	/** view is a recycled row of the same type, or null. */
	public abstract View getView(int section, int item, View view);

	public abstract String getSectionTitle(int section);

	public abstract long getItemId(int section, int item);

	public abstract boolean isSectionHeaderVisible(int section);

	public int getExtraViewTypeCount(){
		return 0;
	}

	public int getItemViewType(int section, int item){
		return 0;
	}

	/** {section, item} of a row; item is -1 for a section's header, both -1 past the end. */
	public int[] resolveIndex(int index){
		for(int s=0;s<getSectionCount();s++){
			if(isSectionHeaderVisible(s)){
				if(index==0)
					return new int[]{s, -1};
				index--;
			}
			int n=getItemCount(s);
			if(index<n)
				return new int[]{s, index};
			index-=n;
		}
		return new int[]{-1, -1};
	}

	@Override
	public int getCount(){
		int count=0;
		for(int s=0;s<getSectionCount();s++)
			count+=getItemCount(s)+(isSectionHeaderVisible(s) ? 1 : 0);
		return count;
	}

	@Override
	public Object getItem(int position){
		return null;
	}

	@Override
	public long getItemId(int position){
		int[] p=resolveIndex(position);
		return p[1]==-1 ? 0 : getItemId(p[0], p[1]);
	}

	@Override
	public int getViewTypeCount(){
		return 2+getExtraViewTypeCount();
	}

	@Override
	public int getItemViewType(int position){
		int[] p=resolveIndex(position);
		return p[1]==-1 ? 1 : getItemViewType(p[0], p[1]);
	}

	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}

	@Override
	public boolean isEnabled(int position){
		return resolveIndex(position)[1]!=-1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		int[] p=resolveIndex(position);
		if(p[1]!=-1)
			return getView(p[0], p[1], convertView);
		TextView header=(TextView)convertView;
		if(header==null){
			header=new TextView(parent.getContext());
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			header.setPadding(Global.scale(10), Global.scale(3), Global.scale(10), Global.scale(3));
			header.setBackgroundColor(0xFFE4E8ED);
			header.setTextColor(0xFF52657A);
			header.setTextSize(13);
			header.setTypeface(Global.boldFont!=null ? Global.boldFont : Typeface.DEFAULT_BOLD);
		}
		String title=getSectionTitle(p[0]);
		header.setText(title==null ? "" : title);
		return header;
	}
}
