/*
 * Checks that Attachment.parse turns the API's JSON for each attachment kind into the matching
 * subclass with its fields filled in, and that parseGeo reads a point. It also checks that a
 * NewsEntry written to a Parcel and read back keeps its flags, its preview text and each
 * attachment's kind, including attachments nested inside a reposted post. The two tests share
 * nothing but the parse helper.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Attachment.parse from the API's JSON, and attachments kept through a NewsEntry's Parcel. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

	/**
	 * Every case passes -1 as the second argument. org.json's JSONObject accepts the relaxed JSON
	 * used here, with unquoted keys and single-quoted strings, so the fixtures stay short.
	 */
	static Attachment parse(String json) throws Exception {
		return Attachment.parse(new JSONObject(json), -1);
	}

	@Test
	public void parseEachKind() throws Exception {
		// owner_id lands in oid, src becomes the thumbnail URL and src_big lands in srcBig. The
		// images object is kept as a map keyed by its own keys, here "m" and "x".
		PhotoAttachment p=(PhotoAttachment)parse("{type:'photo',photo:{pid:4,owner_id:2,aid:7,src:'s.png',src_big:'b.png',images:{m:{url:'m.png'},x:{url:'x.png'}}}}");
		assertEquals("s.png", p.getThumbURL());
		assertEquals("b.png", p.srcBig);
		assertEquals(2, p.oid); assertEquals(4, p.pid); assertEquals(7, p.aid);
		assertEquals("m.png", p.images.get("m").url);
		// An album's pid and srcThumb are taken from its nested thumb object, not from the album
		// itself.
		AlbumAttachment al=(AlbumAttachment)parse("{type:'album',album:{aid:3,owner_id:1,thumb:{pid:9,src:'t.png'}}}");
		assertEquals(3, al.aid); assertEquals(9, al.pid); assertEquals("t.png", al.srcThumb);
		// A negative owner_id, -1 here, is kept as it is.
		VideoAttachment v=(VideoAttachment)parse("{type:'video',video:{vid:2,owner_id:-1,title:'Ride',duration:95,image:'v.png',access_key:'k'}}");
		assertEquals(2, v.vid); assertEquals(-1, v.oid); assertEquals(95, v.duration);
		assertEquals("v.png", v.image); assertEquals("k", v.accessKey); assertEquals("Ride", v.title);
		AudioAttachment a=(AudioAttachment)parse("{type:'audio',audio:{aid:4,owner_id:3,artist:'A',title:'T',duration:61}}");
		assertEquals(4, a.aid); assertEquals(3, a.oid); assertEquals(61, a.duration);
		DocumentAttachment d=(DocumentAttachment)parse("{type:'doc',doc:{did:2,owner_id:1,title:'map.png',size:20480,url:'d.png',thumb:'dt.png'}}");
		assertEquals("map.png", d.title); assertEquals("d.png", d.url); assertEquals("dt.png", d.thumb); assertEquals(20480, d.size);
		// A doc without a thumb key leaves thumb null rather than an empty string.
		assertNull(((DocumentAttachment)parse("{type:'doc',doc:{title:'a.txt',url:'a'}}")).thumb);
		// A wall attachment carries a whole post, and that post's own attachments are parsed the
		// same way, so the nested poll comes back as a PollAttachment.
		PostAttachment w=(PostAttachment)parse("{type:'wall',wall:{id:4,owner_id:-1,from_id:-1,date:1734700000,text:'Where?',attachments:[{type:'poll',poll:{poll_id:1,question:'Where?'}}]}}");
		assertEquals(4, w.post.postID); assertEquals(-1, w.post.ownerID); assertEquals("Where?", w.post.text);
		assertEquals("Where?", ((PollAttachment)w.post.attachments.get(0)).question);
		assertEquals("https://example.org/bikes", ((LinkAttachment)parse("{type:'link',link:{url:'https://example.org/bikes',title:'Bikes'}}")).url);
		assertEquals("Trip", ((NoteAttachment)parse("{type:'note',note:{nid:1,owner_id:1,title:'Trip'}}")).title);
		// An unknown type makes parse return null instead of throwing.
		assertNull(parse("{type:'sticker',sticker:{id:1}}"));
		// parseGeo takes the geo object itself. Its coordinates string "59.95 30.32" gives lat
		// 59.95 and lon 30.32, and a delta of 0 demands exact equality.
		GeoAttachment g=(GeoAttachment)Attachment.parseGeo(new JSONObject("{type:'point',coordinates:'59.95 30.32'}"));
		assertEquals(59.95, g.lat, 0); assertEquals(30.32, g.lon, 0);
	}

	@Test
	public void newsEntryParcelKeepsAttachmentKinds() throws Exception {
		NewsEntry e=new NewsEntry();
		e.postID=10;
		e.displayablePreviewText="Look";
		// Sets flag bit 8 so that the assertion after the round trip shows flags are written to
		// the Parcel.
		e.flag(8, true);
		e.attachments.add(parse("{type:'photo',photo:{pid:1,owner_id:1,src:'s.png'}}"));
		e.attachments.add(parse("{type:'wall',wall:{id:4,owner_id:-1,text:'Post',attachments:[{type:'audio',audio:{aid:1,owner_id:1,title:'T'}}]}}"));
		((PostAttachment)e.attachments.get(1)).post.displayablePreviewText="Post";
		Parcel p=Parcel.obtain();
		// Writes the entry and then rewinds the Parcel. Without setDataPosition(0) the read would
		// start after the written data.
		p.writeParcelable(e, 0);
		p.setDataPosition(0);
		NewsEntry r=p.readParcelable(NewsEntry.class.getClassLoader());
		p.recycle();
		// This relies on NewsEntry's equals. The asserts after it check the fields one by one.
		assertEquals(r, e);
		assertTrue(r.flag(8));
		assertEquals("Look", r.displayablePreviewText.toString());
		// The photo's src comes back in srcThumb.
		assertEquals("s.png", ((PhotoAttachment)r.attachments.get(0)).srcThumb);
		NewsEntry post=((PostAttachment)r.attachments.get(1)).post;
		assertEquals("Post", post.displayablePreviewText.toString());
		assertEquals("T", ((AudioAttachment)post.attachments.get(0)).title);
	}
}
