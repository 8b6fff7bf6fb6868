package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's data (stubs/): stubs/server/seed.json loaded fresh per start, "{base}" in it
 * replaced by the server's own http://127.0.0.1:<port>, then kept and changed in memory.
 *
 * The seed has one top-level array per kind (users, friends, groups, posts, photos, messages...).
 * Records use the API's own keys where the app reads them, so an answer is mostly a copy of a
 * record. Lists that the server keeps for itself (likes, voters, tags, members, login, password)
 * are PRIVATE: shape() leaves them out of answers.
 *
 * Attachments are written as references "<type><owner_id>_<id>" (e.g. "photo2_4", "wall-1_4"),
 * the form the API takes them in, or inline as {"type": ..., "<type>": {...}} (links);
 * attachment() turns a reference into {"type": t, t: record}.
 */
public class State {

	/** attachment type -> {section, id key} */
	public static final Map<String, String[]> KINDS=new HashMap<String, String[]>();
	static{
		KINDS.put("photo", new String[]{"photos", "pid"});
		KINDS.put("video", new String[]{"videos", "vid"});
		KINDS.put("audio", new String[]{"audio", "aid"});
		KINDS.put("doc", new String[]{"docs", "did"});
		KINDS.put("wall", new String[]{"posts", "id"});
		KINDS.put("poll", new String[]{"polls", "poll_id"});
	}
	public static final List<String> PRIVATE=new ArrayList<String>(List.of("likes", "voters", "tags", "members", "admins", "invites", "login", "password", "lyrics", "broadcast"));
	static final Pattern REF=Pattern.compile("([a-z]+)(-?\\d+)_(\\d+)");

	public final String base;
	public final JSONObject data;
	public final Random random=new Random();
	private final Map<String, Integer> sessions=new HashMap<String, Integer>();
	private final Map<String, Integer> issued=new HashMap<String, Integer>();

	State(String base){
		this.base=base;
		try{
			data=new JSONObject(new String(Files.readAllBytes(seedFile().toPath()), StandardCharsets.UTF_8).replace("{base}", base));
		}catch(IOException | JSONException e){
			throw new RuntimeException("stubs/server/seed.json: "+e, e);
		}
	}

	/** stubs/server/seed.json, looked up from the working directory upwards. */
	static File seedFile(){
		for(File d=new File("").getAbsoluteFile();d!=null;d=d.getParentFile()){
			File f=new File(d, "stubs/server/seed.json");
			if(f.isFile())
				return f;
		}
		throw new IllegalStateException("stubs/server/seed.json not found above "+new File("").getAbsolutePath());
	}

	/** A section of the data; an absent one is created empty. */
	public JSONArray list(String section){
		JSONArray a=data.optJSONArray(section);
		if(a==null){
			a=new JSONArray();
			try{
				data.put(section, a);
			}catch(JSONException e){
				throw new IllegalArgumentException(e);
			}
		}
		return a;
	}

	/** The records of a section (its objects). */
	public List<JSONObject> all(String section){
		List<JSONObject> r=new ArrayList<JSONObject>();
		JSONArray a=list(section);
		for(int i=0;i<a.length();i++)
			if(a.optJSONObject(i)!=null)
				r.add(a.optJSONObject(i));
		return r;
	}

	/** The record of a section whose key has that value, or null. */
	public JSONObject find(String section, String key, int id){
		for(JSONObject o:all(section))
			if(o.has(key) && o.optInt(key)==id)
				return o;
		return null;
	}

	/** One more than the largest value of key in the section or given out before: a deleted record's id is not used again. */
	public int nextId(String section, String key){
		int max=issued.getOrDefault(section+"."+key, 0);
		for(JSONObject o:all(section))
			max=Math.max(max, o.optInt(key));
		issued.put(section+"."+key, max+1);
		return max+1;
	}

	public JSONObject user(int uid){
		return find("users", "uid", uid);
	}

	public int now(){
		return (int)(System.currentTimeMillis()/1000L);
	}

	public String newSession(int uid){
		String token=Long.toHexString(random.nextLong())+Long.toHexString(random.nextLong());
		sessions.put(token, uid);
		return token;
	}

	/** The user of a token, 0 for none. */
	public int sessionUser(String token){
		Integer uid=token==null ? null : sessions.get(token);
		return uid==null ? 0 : uid;
	}

	/** A copy of a record for an answer: without the PRIVATE keys. */
	public JSONObject shape(JSONObject rec) throws JSONException {
		JSONObject r=new JSONObject();
		for(Iterator<String> it=rec.keys();it.hasNext();){
			String k=it.next();
			if(!PRIVATE.contains(k))
				r.put(k, rec.get(k));
		}
		return r;
	}

	/**
	 * An attachment for an answer: a reference "<type><owner>_<id>" becomes {"type": t, t: record};
	 * an inline object is given as it is; null when the reference names nothing. Photos get the
	 * size-keyed "images" map {m, q, r, x: {url}} (m, q, r the small src, x src_big); polls their
	 * answers' vote counts; posts ("wall") their own attachments.
	 */
	public JSONObject attachment(Object ref) throws JSONException {
		if(ref instanceof JSONObject)
			return (JSONObject)ref;
		Matcher m=REF.matcher(String.valueOf(ref));
		String[] kind=m.matches() ? KINDS.get(m.group(1)) : null;
		if(kind==null)
			return null;
		JSONObject rec=null;
		for(JSONObject o:all(kind[0]))
			if(o.optInt("owner_id")==Integer.parseInt(m.group(2)) && o.optInt(kind[1])==Integer.parseInt(m.group(3)))
				rec=o;
		if(rec==null)
			return null;
		String type=m.group(1);
		JSONObject a=shape(rec);
		if("photo".equals(type)){
			JSONObject small=new JSONObject().put("url", rec.optString("src"));
			a.put("images", new JSONObject().put("m", small).put("q", small).put("r", small).put("x", new JSONObject().put("url", rec.optString("src_big"))));
		}
		if("poll".equals(type)){
			JSONArray answers=new JSONArray();
			int votes=0;
			for(int i=0;i<rec.getJSONArray("answers").length();i++){
				JSONObject ans=rec.getJSONArray("answers").getJSONObject(i);
				int n=ans.optJSONArray("voters")==null ? 0 : ans.getJSONArray("voters").length();
				answers.put(shape(ans).put("votes", n));
				votes+=n;
			}
			a.put("answers", answers).put("votes", votes);
		}
		if("wall".equals(type) && rec.has("attachments"))
			a.put("attachments", attachments(rec.getJSONArray("attachments")));
		return new JSONObject().put("type", type).put(type, a);
	}

	/** attachment() of each element; references that name nothing are left out. */
	public JSONArray attachments(JSONArray refs) throws JSONException {
		JSONArray r=new JSONArray();
		for(int i=0;i<refs.length();i++){
			JSONObject a=attachment(refs.get(i));
			if(a!=null)
				r.put(a);
		}
		return r;
	}
}
