package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One API method call in the stub server (stubs/): its params, the calling user and the state.
 * Missing or malformed params give error 100; c.uid() without a session gives error 5.
 */
public class Call {

	public final State state;
	public final Map<String, String> params;
	/** The calling user, 0 when the call has no valid access_token. */
	public final int user;

	Call(State state, Map<String, String> params, int user){
		this.state=state;
		this.params=params;
		this.user=user;
	}

	/** The calling user's id; error 5 when the call has no valid session. */
	public int uid(){
		if(user==0)
			throw new ApiError(5, "User authorization failed: no valid session");
		return user;
	}

	public boolean has(String name){
		return params.containsKey(name);
	}

	public String str(String name){
		String v=params.get(name);
		if(v==null)
			throw missing(name);
		return v;
	}

	public String str(String name, String def){
		String v=params.get(name);
		return v==null ? def : v;
	}

	public int integer(String name){
		try{
			return Integer.parseInt(str(name).trim());
		}catch(NumberFormatException e){
			throw missing(name);
		}
	}

	public int integer(String name, int def){
		return has(name) && !params.get(name).isEmpty() ? integer(name) : def;
	}

	/** A list of ints "1,2,3" (empty items skipped); an absent param gives an empty list. */
	public List<Integer> ints(String name){
		List<Integer> r=new ArrayList<Integer>();
		for(String s:str(name, "").split(","))
			if(!s.trim().isEmpty()){
				try{
					r.add(Integer.parseInt(s.trim()));
				}catch(NumberFormatException e){
					throw missing(name);
				}
			}
		return r;
	}

	/** A list of words "a,b,c" such as fields. */
	public List<String> words(String name){
		List<String> r=new ArrayList<String>();
		for(String s:str(name, "").split(","))
			if(!s.trim().isEmpty())
				r.add(s.trim());
		return r;
	}

	public static ApiError missing(String name){
		return new ApiError(100, "One of the parameters specified was missing or invalid: "+name);
	}
}
