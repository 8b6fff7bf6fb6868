package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A replacement of the social network's API server, for the tests and the start (stubs/): HTTP on
 * 127.0.0.1, state in memory (State, fresh per start(), seeded from stubs/server/seed.json), and
 * each method that the app calls computing its answer from that state and changing it.
 *
 * Routes:
 *   /method/<name>  an API call (POST form or GET query); the answer is {"response": ...} or
 *                   {"error": {"error_code": N, "error_msg": "..."}}. "execute" runs its "code"
 *                   param with Rhino (Script), API.x.y(...) bound to the same methods.
 *   /token          the sign-in stand-in: checks a seed login and password, gives a token.
 *   /img/<name>.png a solid PNG, see Media; /audio/, /video/, /doc/: small generated files.
 *
 * Adding methods: methods are grouped in family classes, one file each (stubserver.<Family>Methods)
 * implementing Family; register() adds each method with method("family.name", c -> answer). A
 * handler reads its params through Call (c.str, c.integer, c.ints, c.has), the calling user
 * through c.uid() (error 5 when there is no session), the data through c.state, and refuses with
 * throw new ApiError(code, msg). It returns what goes under "response": a JSONObject, JSONArray,
 * String, Integer or Boolean (org.json from android-all: it is plain Java and works outside
 * Robolectric's sandbox too). A family may also add a raw HTTP route, e.g. for uploads or long
 * poll: route("/x/", ex -> handle(ex, () -> new Reply(200, json))). A new family is one more file plus one line in FAMILIES.
 *
 * Every method call runs while holding the lock of the State, so handlers need no locking of
 * their own; a handler that waits for a change (long poll) can wait on c.state (wait releases it).
 */
public class ApiServer {

	/** The method families; a helper that adds methods adds one line here. */
	static final Family[] FAMILIES={
		new StatusMethods(),
		new UsersMethods(),
		new MessagesMethods(),
		new FriendsMethods(),
		new GroupsMethods(),
		new ChatsMethods(),
		new AudioMethods(),
		new LikesMethods(),
		new WallMethods(),
		new NewsMethods(),
		new PhotosMethods(),
		new VideoMethods(),
		new VoipMethods(),
		new LongPollMethods(),
		new UploadMethods(),
		new AuthMethods(),
		new ChatMethods(),
		new BoardMethods(),
		new PagesMethods(),
		new FriendRequestsMethods(),
		new FaveLinksMethods(),
		new WallPostMethods(),
		new NotificationsMethods(),
	};

	public interface Family {
		void register(ApiServer s);
	}

	public interface Method {
		Object call(Call c) throws JSONException;
	}

	public final State state;
	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Method> methods=new HashMap<String, Method>();
	/** What a family started besides the HTTP server (e.g. the calls' media server), stopped with it. */
	private final List<Runnable> stoppers=new ArrayList<Runnable>();

	private ApiServer(int port) throws IOException {
		http=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		state=new State("http://127.0.0.1:"+http.getAddress().getPort());
		method("execute", c -> Script.run(this, c));
		for(Family f:FAMILIES)
			f.register(this);
		http.createContext("/method/", ex -> handle(ex, () -> callMethod(ex)));
		http.createContext("/token", ex -> handle(ex, () -> token(ex)));
		Media.register(this);
		pool=Executors.newCachedThreadPool(r -> {
			Thread t=new Thread(r, "stub-api");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
	}

	/** A running server on 127.0.0.1; port 0 takes any free port. */
	public static ApiServer start(int port) throws IOException {
		ApiServer s=new ApiServer(port);
		s.http.start();
		return s;
	}

	/** "http://127.0.0.1:<port>" */
	public String base(){
		return state.base;
	}

	/** A valid access token of that seed user. */
	public String tokenFor(int uid){
		synchronized(state){
			return state.newSession(uid);
		}
	}

	public void stop(){
		http.stop(0);
		pool.shutdownNow();
		for(Runnable r:stoppers)
			r.run();
	}

	/** Runs r when the server stops. */
	public void onStop(Runnable r){
		stoppers.add(r);
	}

	/** Registers an API method under its full name, e.g. "status.get" or "getProfiles". */
	public void method(String name, Method m){
		methods.put(name, m);
	}

	/** Registers a raw HTTP route (a path prefix) that answers outside /method/. */
	public void route(String prefix, HttpHandler h){
		http.createContext(prefix, h);
	}

	public Iterable<String> methodNames(){
		return methods.keySet();
	}

	/** Runs one method as the given user; also used by execute for API.x.y(...). */
	public Object call(String name, Map<String, String> params, int uid) throws JSONException {
		Method m=methods.get(name);
		if(m==null)
			throw new ApiError(3, "Unknown method passed: "+name);
		synchronized(state){
			return m.call(new Call(state, params, uid));
		}
	}

	private Reply callMethod(HttpExchange ex) throws Exception {
		String name=ex.getRequestURI().getPath().substring("/method/".length());
		Map<String, String> params=params(ex);
		int uid;
		synchronized(state){
			uid=state.sessionUser(params.remove("access_token"));
		}
		JSONObject out=new JSONObject();
		try{
			Object r=call(name, params, uid);
			out.put("response", r==null ? JSONObject.NULL : r);
		}catch(ApiError e){
			out.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
		}catch(RuntimeException | JSONException e){
			// a fault of the stub itself (e.g. a JSONException in a handler): printed, error 1
			e.printStackTrace();
			out.put("error", new JSONObject().put("error_code", 1).put("error_msg", "Unknown error occurred: "+e));
		}
		return new Reply(200, out);
	}

	/** The sign-in stand-in: ?grant_type=password&username=<login>&password=<password>. */
	private Reply token(HttpExchange ex) throws Exception {
		Map<String, String> p=params(ex);
		synchronized(state){
			for(JSONObject u:state.all("users"))
				if(u.has("login") && u.getString("login").equals(p.get("username")) && u.getString("password").equals(p.get("password")))
					return new Reply(200, new JSONObject().put("access_token", state.newSession(u.getInt("uid")))
						.put("user_id", u.getInt("uid")).put("secret", Long.toHexString(state.random.nextLong())));
		}
		return new Reply(401, new JSONObject().put("error", "invalid_client").put("error_description", "Username or password is incorrect"));
	}

	/** The query and, for POST, the form body, URL-decoded as UTF-8. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p=new LinkedHashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		if("POST".equals(ex.getRequestMethod()))
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		return p;
	}

	static void parseForm(String s, Map<String, String> p){
		if(s==null || s.isEmpty())
			return;
		for(String kv:s.split("&")){
			int eq=kv.indexOf('=');
			String k=eq<0 ? kv : kv.substring(0, eq), v=eq<0 ? "" : kv.substring(eq+1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		byte[] buf=new byte[8192];
		for(int n;(n=in.read(buf))>0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** An HTTP answer: a status, a content type and bytes. */
	static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body){
			this.status=status;
			this.type=type;
			this.body=body;
		}

		Reply(int status, JSONObject json) throws JSONException {
			this(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	interface Route {
		Reply answer() throws Exception;
	}

	/** Sends a route's reply; a fault in the stub itself is printed and becomes HTTP 500. */
	static void handle(HttpExchange ex, Route r) throws IOException {
		Reply rp;
		try{
			rp=r.answer();
		}catch(Throwable e){
			e.printStackTrace();
			rp=new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", rp.type);
		ex.sendResponseHeaders(rp.status, rp.body.length==0 ? -1 : rp.body.length);
		try(OutputStream os=ex.getResponseBody()){
			os.write(rp.body);
		}
	}
}
