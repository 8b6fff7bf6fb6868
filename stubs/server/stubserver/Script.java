package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.InfixExpression;

/**
 * The stub server's "execute" (stubs/): runs the "code" param with Rhino, in the calling user's
 * session. API.<family>.<method>(params) and API.<method>(params) call the same handlers as
 * /method/ (the object's properties are the params: arrays become "1,2,3", whole numbers ints,
 * true 1); answers come back as JS values and the script's value goes back as JSON (whole numbers
 * as ints). An API error in any call ends the whole script with that error.
 *
 * The script language differs from JS in three points, handled by rewriting the code first:
 * - "return X;" at top level: the code is the body of a function;
 * - "a@.f" (a: a variable or a.b) is the list of field f of the objects in array a (items
 *   without it are skipped, so the count at a[0] of a list answer drops out);
 * - "+" with an array on either side joins lists ([1]+[2,3] is [1,2,3]; "" and null add nothing),
 *   other operands add as in JS. Each "+" and "+=" goes through __add, found with Rhino's parser.
 *
 * Rhino looks up android.os.Build when it loads: it runs inside Robolectric's sandbox (as in every
 * test) or in a JVM without android-all; with android-all outside the sandbox it fails to load.
 */
class Script {

	static final String PRELUDE=
		"function __list(x){return Array.isArray(x) ? x : (x===undefined || x===null || x==='') ? [] : [x];}"+
		"function __add(a,b){return Array.isArray(a) || Array.isArray(b) ? __list(a).concat(__list(b)) : a+b;}"+
		"function __map(a,f){var r=[]; if(a) for(var i=0;i<a.length;i++){var x=a[i]; if(x!==null && typeof x=='object' && x[f]!==undefined) r.push(x[f]);} return r;}";

	static Object run(ApiServer s, Call c) throws JSONException {
		String src=c.str("code");
		Context cx=Context.enter();
		try{
			String code=rewrite(src);
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setInterpretedMode(true);
			ScriptableObject scope=cx.initSafeStandardObjects();
			cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
			ScriptableObject.putProperty(scope, "API", api(s, c.user, cx, scope));
			return toJava(cx.evaluateString(scope, code, "code", 1, null));
		}catch(WrappedException e){
			if(e.getWrappedException() instanceof ApiError)
				throw (ApiError)e.getWrappedException();
			throw e;
		}catch(EvaluatorException e){
			throw new ApiError(12, "Unable to compile code: "+e.getMessage());
		}catch(RhinoException e){
			throw new ApiError(13, "Runtime error occurred during code invocation: "+e.getMessage());
		}finally{
			Context.exit();
		}
	}

	/** The code as plain JS (see the top comment). */
	static String rewrite(String code){
		code=code.replaceAll("([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*)@\\.([A-Za-z_$][\\w$]*)", "__map($1,\"$2\")");
		String src="(function(){"+code+"\n})()";
		CompilerEnvirons env=new CompilerEnvirons();
		env.setLanguageVersion(Context.VERSION_ES6);
		List<InfixExpression> adds=new ArrayList<InfixExpression>();
		new Parser(env).parse(src, "code", 1).visit(n -> {
			if(n instanceof InfixExpression && (n.getType()==Token.ADD || n.getType()==Token.ASSIGN_ADD))
				adds.add((InfixExpression)n);
			return true;
		});
		// the visit goes parents first, so a node comes before the nodes inside it
		return render(src, 0, src.length(), adds);
	}

	/** src from start to end with each outermost "+" in it turned into __add(l, r). */
	static String render(String src, int start, int end, List<InfixExpression> adds){
		StringBuilder sb=new StringBuilder();
		int at=start;
		for(InfixExpression n:adds){
			int p=n.getAbsolutePosition();
			if(p<at || p+n.getLength()>end)
				continue;
			AstNode l=n.getLeft(), r=n.getRight();
			String left=render(src, l.getAbsolutePosition(), l.getAbsolutePosition()+l.getLength(), adds);
			String right=render(src, r.getAbsolutePosition(), r.getAbsolutePosition()+r.getLength(), adds);
			sb.append(src, at, p);
			if(n.getType()==Token.ASSIGN_ADD)
				sb.append(left).append("=");
			sb.append("__add(").append(left).append(",").append(right).append(")");
			at=p+n.getLength();
		}
		return sb.append(src, at, end).toString();
	}

	/** The API object: API.x.y for each method "x.y", API.x for each method "x". */
	static Scriptable api(ApiServer s, int user, Context cx, ScriptableObject scope){
		Scriptable api=cx.newObject(scope);
		for(String name:s.methodNames()){
			if("execute".equals(name))
				continue;
			Scriptable parent=api;
			String[] parts=name.split("\\.");
			for(int i=0;i<parts.length-1;i++){
				Object o=ScriptableObject.getProperty(parent, parts[i]);
				if(!(o instanceof Scriptable)){
					o=cx.newObject(scope);
					ScriptableObject.putProperty(parent, parts[i], o);
				}
				parent=(Scriptable)o;
			}
			ScriptableObject.putProperty(parent, parts[parts.length-1], new LambdaFunction(scope, name, 1, (cx2, scope2, thisObj, args) -> {
				Map<String, String> params=new LinkedHashMap<String, String>();
				if(args.length>0 && args[0] instanceof Scriptable){
					Scriptable o=(Scriptable)args[0];
					for(Object id:o.getIds()){
						String v=param(get(o, id));
						if(v!=null)
							params.put(id.toString(), v);
					}
				}
				try{
					return toJS(s.call(name, params, user), cx2, scope);
				}catch(JSONException e){
					throw new RuntimeException(e);
				}
			}));
		}
		return api;
	}

	static Object get(Scriptable o, Object id){
		return id instanceof Integer ? ScriptableObject.getProperty(o, (Integer)id) : ScriptableObject.getProperty(o, id.toString());
	}

	/** A JS value as a param string; null for null and undefined. */
	static String param(Object v){
		if(v==null || v instanceof Undefined)
			return null;
		if(v instanceof NativeArray){
			StringBuilder sb=new StringBuilder();
			for(Object e:((NativeArray)v).toArray()){
				String p=param(e);
				if(p!=null && !p.isEmpty())
					sb.append(sb.length()>0 ? "," : "").append(p);
			}
			return sb.toString();
		}
		if(v instanceof Boolean)
			return (Boolean)v ? "1" : "0";
		return String.valueOf(toJava(v));
	}

	/** An answer (org.json values) as a JS value. */
	static Object toJS(Object v, Context cx, Scriptable scope) throws JSONException {
		if(v==null || v==JSONObject.NULL)
			return null;
		if(v instanceof JSONObject){
			JSONObject o=(JSONObject)v;
			Scriptable r=cx.newObject(scope);
			for(Iterator<String> it=o.keys();it.hasNext();){
				String k=it.next();
				ScriptableObject.putProperty(r, k, toJS(o.get(k), cx, scope));
			}
			return r;
		}
		if(v instanceof JSONArray){
			JSONArray a=(JSONArray)v;
			Object[] items=new Object[a.length()];
			for(int i=0;i<items.length;i++)
				items[i]=toJS(a.get(i), cx, scope);
			return cx.newArray(scope, items);
		}
		if(v instanceof Number && !(v instanceof Integer))
			return ((Number)v).doubleValue();
		return v;
	}

	/** A JS value as org.json values; whole numbers become ints (or longs when larger). */
	static Object toJava(Object v){
		if(v instanceof Wrapper)
			v=((Wrapper)v).unwrap();
		if(v==null || v instanceof Undefined)
			return null;
		try{
			if(v instanceof NativeArray){
				JSONArray a=new JSONArray();
				for(Object e:((NativeArray)v).toArray()){
					Object j=toJava(e);
					a.put(j==null ? JSONObject.NULL : j);
				}
				return a;
			}
			if(v instanceof Scriptable){
				Scriptable s=(Scriptable)v;
				JSONObject o=new JSONObject();
				for(Object id:s.getIds()){
					Object e=get(s, id);
					if(!(e instanceof org.mozilla.javascript.Function))
						o.put(id.toString(), toJava(e));
				}
				return o;
			}
		}catch(JSONException e){
			throw new RuntimeException(e);
		}
		if(v instanceof Number){
			double d=((Number)v).doubleValue();
			if(d==Math.rint(d) && !Double.isInfinite(d))
				return d>=Integer.MIN_VALUE && d<=Integer.MAX_VALUE ? (Object)(int)d : (Object)(long)d;
			return d;
		}
		if(v instanceof CharSequence)
			return v.toString();
		return v;
	}
}
