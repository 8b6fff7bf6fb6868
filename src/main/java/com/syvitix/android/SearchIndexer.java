package com.syvitix.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A quick local search over a list, in the manner of the friend list's: build() files each item
 * under the first letter of each word of its text (toString()), and search(q) gives, in list
 * order, the items with a word that starts with q or with q transliterated (Cyrillic to Latin or
 * back). Until build() it finds nothing.
 */
public class SearchIndexer<T> {
	private static final String[] translit1={"щ", "ж", "ч", "ш", "ю", "я", "а", "б", "в", "г", "д", "е", "з", "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у", "ф", "х", "ц", "ъ", "ы", "ь", "э"};
	private static final String[] translit2={"sch", "zh", "ch", "sh", "yu", "ya", "a", "b", "v", "g", "d", "e", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "", "y", "", "e"};
	private List<T> list;
	private HashMap<String, Vector<Integer>> index=new HashMap<String, Vector<Integer>>();
	private ArrayList<String[]> words=new ArrayList<String[]>();
	private ArrayList<T> items=new ArrayList<T>();

	public void bind(List<T> list){
		this.list=list;
	}

	public void build(){
		HashMap<String, Vector<Integer>> idx=new HashMap<String, Vector<Integer>>();
		ArrayList<String[]> w=new ArrayList<String[]>();
		ArrayList<T> it=new ArrayList<T>();
		synchronized(list){
			it.addAll(list);
		}
		for(int i=0;i<it.size();i++){
			String[] ww=String.valueOf(it.get(i)).toLowerCase().split("[\\s\\p{Punct}«»]+");
			w.add(ww);
			for(String s:ww){
				if(s.length()==0)
					continue;
				String c=s.substring(0, 1);
				if(!idx.containsKey(c))
					idx.put(c, new Vector<Integer>());
				Vector<Integer> v=idx.get(c);
				if(v.isEmpty() || v.lastElement()!=i)
					v.add(i);
			}
		}
		index=idx;
		words=w;
		items=it;
	}

	public Collection<T> search(String q){
		String q1=q.toLowerCase(), q2=q1, q3=q1;
		for(int i=0;i<translit1.length;i++){
			q2=q2.replace(translit1[i], translit2[i]);
			if(translit2[i].length()>0)
				q3=q3.replace(translit2[i], translit1[i]);
		}
		TreeSet<Integer> found=new TreeSet<Integer>();
		find(q1, found);
		find(q2.equals(q1) ? q3 : q2, found);
		ArrayList<T> result=new ArrayList<T>();
		for(int i:found)
			result.add(items.get(i));
		return result;
	}

	/** The items where each word of q starts one of the item's words. */
	private void find(String q, Collection<Integer> found){
		String[] qw=q.trim().split("[\\s\\p{Punct}«»]+");
		if(qw.length==0 || qw[0].length()==0)
			return;
		Vector<Integer> v=index.get(qw[0].substring(0, 1));
		if(v==null)
			return;
		for(int i:v){
			boolean all=true;
			for(String s:qw){
				boolean one=false;
				for(String w:words.get(i))
					one|=w.startsWith(s);
				all&=one;
			}
			if(all)
				found.add(i);
		}
	}
}
