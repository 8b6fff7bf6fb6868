package stubserver;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads to the stub server (stubs/). A get-server call gives an upload_url (<base>/upload/<key>,
 * the key standing for the user and where the file goes); the file is POSTed there as
 * multipart/form-data (any field name), which answers {server, file, hash}; the save call takes
 * those back and adds the record, whose url serves the uploaded bytes (<base>/uploaded/<file>).
 *   photos.getUploadServer {aid, gid} -> photos.save {aid, gid, server, file, hash, caption} -> [photo]
 *   photos.getProfileUploadServer -> photos.saveProfilePhoto {server, file, hash} -> {photo_src}
 *   audio.getUploadServer -> audio.save {server, file, hash} -> {aid, owner_id, artist, title, url}
 *   docs.getUploadServer -> docs.save {file, hash} -> [doc]
 *   video.save {name, description} -> {upload_url, vid}: the upload itself gives the video its url
 */
class UploadMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// upload key -> {uid, kind, aid, gid, vid}; file id -> {uid, name, hash, bytes}
		Map<String, JSONObject> targets=new HashMap<String, JSONObject>();
		Map<String, Object[]> files=new HashMap<String, Object[]>();
		s.method("photos.getUploadServer", c -> {
			int owner=c.has("gid") ? -c.integer("gid") : c.uid();
			if(album(c, owner)==null)
				throw Call.missing("aid");
			return url(c, targets, new JSONObject().put("kind", "photo").put("aid", c.integer("aid")).put("owner_id", owner));
		});
		s.method("photos.getProfileUploadServer", c -> url(c, targets, new JSONObject().put("kind", "profile")));
		s.method("audio.getUploadServer", c -> url(c, targets, new JSONObject().put("kind", "audio")));
		s.method("docs.getUploadServer", c -> url(c, targets, new JSONObject().put("kind", "doc")));
		s.method("photos.save", c -> {
			int owner=c.has("gid") ? -c.integer("gid") : c.uid();
			if(album(c, owner)==null)
				throw Call.missing("aid");
			String url=file(c, files);
			JSONObject p=new JSONObject().put("pid", c.state.nextId("photos", "pid")).put("owner_id", owner).put("aid", c.integer("aid"))
				.put("src", url).put("src_big", url).put("text", c.str("caption", "")).put("created", c.state.now()).put("likes", new JSONArray());
			c.state.list("photos").put(p);
			return new JSONArray().put(c.state.shape(p));
		});
		s.method("photos.saveProfilePhoto", c -> {
			String url=file(c, files);
			JSONObject u=c.state.user(c.uid());
			u.put("photo_rec", url).put("photo_medium_rec", url).put("photo_big", url);
			c.state.list("photos").put(new JSONObject().put("pid", c.state.nextId("photos", "pid")).put("owner_id", c.uid()).put("aid", -6)
				.put("src", url).put("src_big", url).put("text", "").put("created", c.state.now()).put("likes", new JSONArray()));
			return new JSONObject().put("photo_src", url);
		});
		s.method("audio.save", c -> {
			String url=file(c, files);
			// "Artist - Title.mp3"
			String[] name=((String)files.get(c.str("file"))[1]).replaceFirst("\\.[^.]*$", "").split(" - ", 2);
			JSONObject a=new JSONObject().put("aid", c.state.nextId("audio", "aid")).put("owner_id", c.uid())
				.put("artist", name.length>1 ? name[0] : "").put("title", name[name.length-1]).put("duration", 0).put("url", url);
			c.state.list("audio").put(a);
			return c.state.shape(a);
		});
		s.method("docs.save", c -> {
			String url=file(c, files);
			Object[] f=files.get(c.str("file"));
			String name=(String)f[1];
			JSONObject d=new JSONObject().put("did", c.state.nextId("docs", "did")).put("owner_id", c.uid()).put("title", name)
				.put("ext", name.contains(".") ? name.substring(name.lastIndexOf('.')+1) : "").put("size", ((byte[])f[3]).length).put("url", url);
			c.state.list("docs").put(d);
			return new JSONArray().put(c.state.shape(d));
		});
		s.method("video.save", c -> {
			int vid=c.state.nextId("videos", "vid");
			c.state.list("videos").put(new JSONObject().put("vid", vid).put("owner_id", c.uid()).put("title", c.str("name", ""))
				.put("description", c.str("description", "")).put("duration", 0).put("date", c.state.now()).put("views", 0)
				.put("image", c.state.base+"/img/v"+vid+"_320x240.png").put("likes", new JSONArray()));
			return url(c, targets, new JSONObject().put("kind", "video").put("vid", vid)).put("vid", vid);
		});
		s.route("/upload/", ex -> ApiServer.handle(ex, () -> {
			byte[] body=ApiServer.readAll(ex.getRequestBody());
			synchronized(s.state){
				JSONObject t=targets.get(ex.getRequestURI().getPath().substring("/upload/".length()));
				String[] part=part(body, ex.getRequestHeaders().getFirst("Content-Type"));
				if(t==null || part==null)
					return new ApiServer.Reply(400, new JSONObject().put("error", "bad upload"));
				java.util.regex.Matcher fn=java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(part[0]);
				String name=fn.find() ? fn.group(1) : "file", id=files.size()+1+"_"+name.replaceAll("[^\\w.-]", "_");
				String hash=Long.toHexString(s.state.random.nextLong());
				files.put(id, new Object[]{t.getInt("uid"), name, hash, part[1].getBytes(StandardCharsets.ISO_8859_1)});
				if("video".equals(t.getString("kind"))){
					s.state.find("videos", "vid", t.getInt("vid")).put("url", s.state.base+"/uploaded/"+id);
					return new ApiServer.Reply(200, new JSONObject().put("size", part[1].length()).put("video_id", t.getInt("vid")));
				}
				return new ApiServer.Reply(200, new JSONObject().put("server", 1).put("file", id).put("hash", hash));
			}
		}));
		s.route("/uploaded/", ex -> ApiServer.handle(ex, () -> {
			String id=ex.getRequestURI().getPath().substring("/uploaded/".length());
			synchronized(s.state){
				Object[] f=files.get(id);
				if(f==null)
					return new ApiServer.Reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				String type=URLConnection.guessContentTypeFromName(id);
				return new ApiServer.Reply(200, type==null ? "application/octet-stream" : type, (byte[])f[3]);
			}
		}));
	}

	/**
	 * The first part of a multipart/form-data body with that Content-Type: {its headers, its bytes
	 * (as ISO-8859-1)} up to the next boundary; null when it is not multipart.
	 */
	static String[] part(byte[] body, String type){
		if(type==null || !type.contains("boundary="))
			return null;
		String all=new String(body, StandardCharsets.ISO_8859_1), boundary="--"+type.substring(type.indexOf("boundary=")+9).replace("\"", "");
		int head=all.indexOf(boundary), start=all.indexOf("\r\n\r\n", head)+4, stop=all.indexOf("\r\n"+boundary, start);
		return head<0 || start<4 || stop<0 ? null : new String[]{all.substring(head, start), all.substring(start, stop)};
	}

	/** The album aid of that owner, or null. */
	static JSONObject album(Call c, int owner){
		for(JSONObject a:c.state.all("albums"))
			if(a.optInt("aid")==c.integer("aid") && a.optInt("owner_id")==owner)
				return a;
		return null;
	}

	/** {upload_url} for a new key standing for the caller and the target. */
	static JSONObject url(Call c, Map<String, JSONObject> targets, JSONObject target) throws JSONException {
		String key=Long.toHexString(c.state.random.nextLong());
		targets.put(key, target.put("uid", c.uid()));
		return new JSONObject().put("upload_url", c.state.base+"/upload/"+key);
	}

	/** The url of the uploaded file named by the params file and hash, which must be the caller's. */
	static String file(Call c, Map<String, Object[]> files){
		Object[] f=files.get(c.str("file"));
		if(f==null || (int)f[0]!=c.uid() || !f[2].equals(c.str("hash")))
			throw Call.missing("hash");
		return c.state.base+"/uploaded/"+c.str("file");
	}
}
