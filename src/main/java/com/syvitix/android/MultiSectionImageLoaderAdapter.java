package com.syvitix.android;

import com.syvitix.android.ui.ListImageLoaderAdapter;

/**
 * The images of a list of sections (see MultiSectionAdapter) for a ListImageLoader: it counts
 * rows the way MultiSectionAdapter does, a visible header being a row without images, so the
 * item index that imageLoaded gets is the adapter position.
 */
public abstract class MultiSectionImageLoaderAdapter extends ListImageLoaderAdapter {
	public abstract int getSectionCount();

	public abstract int getItemCount(int section);

	public abstract boolean isSectionHeaderVisible(int section);

	public abstract int getImageCountForItem(int section, int item);

	public abstract String getImageURL(int section, int item, int image);

	/** {section, item} of a row; item is -1 for a header or past the end. */
	private int[] resolveIndex(int index){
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
	public int getItemCount(){
		int count=0;
		for(int s=0;s<getSectionCount();s++)
			count+=getItemCount(s)+(isSectionHeaderVisible(s) ? 1 : 0);
		return count;
	}

	@Override
	public int getImageCountForItem(int item){
		int[] p=resolveIndex(item);
		return p[1]==-1 ? 0 : getImageCountForItem(p[0], p[1]);
	}

	@Override
	public String getImageURL(int item, int image){
		int[] p=resolveIndex(item);
		return p[1]==-1 ? null : getImageURL(p[0], p[1], image);
	}
}
