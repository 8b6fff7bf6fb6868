package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;
import com.syvitix.android.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last 20 messages of each of several dialogs (peers: user ids, 2000000000+chat_id for chats)
 * in one execute call; parse yields them by peer, each list read as MessagesGetHistory reads one.
 */
public class GetHistoryBatch extends APIRequest {

	Callback callback;
	ArrayList<Integer> peers;

	public GetHistoryBatch(ArrayList<Integer> peerIDs){
		super("execute");
		peers=peerIDs;
		// The answer is an array in the order of the peers.
		String code="";
		for(int peer:peerIDs)
			code+=",API.messages.getHistory({"+(peer>2000000000 ? "chat_id:"+(peer-2000000000) : "uid:"+peer)+",count:20,photo_sizes:1})";
		param("code", "return ["+code.substring(1)+"];");
	}

	public Object parse(JSONObject o){
		try{
			JSONArray a=o.getJSONArray("response");
			HashMap<Integer, ArrayList<Message>> r=new HashMap<Integer, ArrayList<Message>>();
			for(int i=0;i<peers.size();i++){
				Object[] h=(Object[])new MessagesGetHistory(peers.get(i), 0, 20).parse(new JSONObject().put("response", a.getJSONArray(i)));
				r.put(peers.get(i), new ArrayList<Message>((Vector<Message>)h[1]));
			}
			return r;
		}catch(Exception e){
			Log.w("vk", e);
		}
		return null;
	}

	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((HashMap<Integer, ArrayList<Message>>)result);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public abstract void success(HashMap<Integer, ArrayList<Message>> messages);
		public abstract void fail(int ecode, String emsg);
	}
}
