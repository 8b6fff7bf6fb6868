package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * auth.* of the stub server (stubs/): the sign-up of a new account by phone. auth.signup keeps
 * the pending account in "signups" and, in place of a text message to the phone, puts the
 * confirmation code in "sms" ({phone, text, date}) and prints it; auth.confirm with that code
 * makes the user, whose login is the phone, for the /token sign-in.
 * Errors: 100 a missing or wrong param, 1004 phone already in use, 1110 wrong code, 1112 password
 * too short.
 */
class AuthMethods implements ApiServer.Family {

	public void register(ApiServer s){
		// {first_name, last_name, sex (1 female, 2 male), phone, password} -> 1
		s.method("auth.signup", c -> {
			String phone=c.str("phone").trim();
			int sex=c.integer("sex");
			if(c.str("first_name").trim().isEmpty() || c.str("last_name").trim().isEmpty() || phone.replaceAll("[^0-9]", "").length()<5 || (sex!=1 && sex!=2))
				throw new ApiError(100, "One of the parameters specified was missing or invalid");
			for(JSONObject u:c.state.all("users"))
				if(phone.equals(u.optString("login")))
					throw new ApiError(1004, "This phone number is already used by another user");
			if(c.str("password").length()<6)
				throw new ApiError(1112, "Password is too short");
			String code=String.format("%04d", c.state.random.nextInt(10000));
			pending(c.state, phone, true);
			c.state.list("signups").put(new JSONObject().put("phone", phone).put("first_name", c.str("first_name").trim())
				.put("last_name", c.str("last_name").trim()).put("sex", sex).put("password", c.str("password")).put("code", code));
			c.state.list("sms").put(new JSONObject().put("phone", phone).put("text", "Your code: "+code).put("date", c.state.now()));
			System.out.println("stub server: text message to "+phone+": Your code: "+code);
			return 1;
		});
		// {phone, code} -> {success: 1, uid}
		s.method("auth.confirm", c -> {
			String phone=c.str("phone").trim();
			JSONObject p=pending(c.state, phone, false);
			if(p==null)
				throw Call.missing("phone");
			if(!p.getString("code").equals(c.str("code").trim()))
				throw new ApiError(1110, "Incorrect code");
			pending(c.state, phone, true);
			int uid=c.state.nextId("users", "uid");
			String img=c.state.base+"/img/u"+uid;
			c.state.list("users").put(new JSONObject().put("uid", uid).put("first_name", p.getString("first_name")).put("last_name", p.getString("last_name"))
				.put("sex", p.getInt("sex")).put("online", 1).put("login", phone).put("password", p.getString("password"))
				.put("photo_rec", img+"_50x50.png").put("photo_medium_rec", img+"_100x100.png").put("photo_big", img+"_200x200.png"));
			return new JSONObject().put("success", 1).put("uid", uid);
		});
	}

	/** The pending sign-up of that phone, or null; remove takes it out of "signups". */
	static JSONObject pending(State s, String phone, boolean remove){
		JSONArray a=s.list("signups");
		for(int i=0;i<a.length();i++){
			JSONObject p=a.optJSONObject(i);
			if(p!=null && phone.equals(p.optString("phone"))){
				if(remove)
					a.remove(i);
				return p;
			}
		}
		return null;
	}
}
