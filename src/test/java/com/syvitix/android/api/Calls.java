package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import java.lang.reflect.Proxy;

/** Runs an API call with a callback of its Callback type; gives success's arguments, or {"fail", code, message}. */
class Calls {
	static Object[] run(APIRequest req, Class<?> callback) throws Exception{
		final Object[][] got=new Object[1][];
		Object cb=Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, (proxy, m, args) -> {
			got[0]=m.getName().equals("fail") ? new Object[]{"fail", args[0], args[1]} : args==null ? new Object[0] : args;
			return null;
		});
		req.getClass().getMethod("setCallback", callback).invoke(req, cb);
		req.execSync();
		return got[0];
	}
}
