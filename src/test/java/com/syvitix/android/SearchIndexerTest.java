package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.android.api.Group;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.Test;

/** GroupsActivity's local search: SearchIndexer over the user's groups. */
public class SearchIndexerTest {
	static Group group(int id, String name){
		Group g=new Group();
		g.id=id;
		g.name=name;
		return g;
	}

	static ArrayList<Integer> ids(java.util.Collection<Group> c){
		ArrayList<Integer> r=new ArrayList<Integer>();
		for(Group g:c)
			r.add(g.id);
		return r;
	}

	@Test
	public void findsGroupsByWordPrefixInBothAlphabets(){
		Vector<Group> groups=new Vector<Group>();
		groups.add(group(1, "Rock Music Fans"));
		groups.add(group(2, "Jazz club"));
		groups.add(group(3, "Музыка рок"));
		groups.add(group(4, "Photo: city at night"));
		SearchIndexer<Group> indexer=new SearchIndexer<Group>();
		indexer.bind(groups);
		// bound, not built yet: nothing
		assertTrue(indexer.search("rock").isEmpty());
		indexer.build();
		// any word's start, any case, in list order; the Cyrillic query finds the Latin name and back
		assertEquals(java.util.Arrays.asList(1, 3), ids(indexer.search("Mu")));
		assertEquals(java.util.Arrays.asList(1, 3), ids(indexer.search("му")));
		assertEquals(java.util.Arrays.asList(3), ids(indexer.search("rok")));
		assertEquals(java.util.Arrays.asList(2), ids(indexer.search("clu")));
		assertEquals(java.util.Arrays.asList(4), ids(indexer.search("city ni")));
		assertTrue(indexer.search("usic x").isEmpty());
		// a rebuilt index sees the new list
		groups.remove(0);
		indexer.build();
		assertEquals(java.util.Arrays.asList(3), ids(indexer.search("mu")));
	}
}
