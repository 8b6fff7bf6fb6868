package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One call of the API: POST <host>/method/<method> with the params and the session's
 * access_token. The answer is {"response": ...} or {"error": {"error_code", "error_msg"}}.
 * parse() turns the answer into the result off the UI thread, then invokeCallback() hands it on:
 * on the UI thread for exec(Context) and exec(View), on the worker for exec(), on the caller's
 * thread for execSync(). After cancel() no callback runs.
 */
public class APIRequest {
	/** The API host, a setting of the unnamed preferences. */
	public static final String HOST_PREF="api_host";
	public static final String DEFAULT_HOST="https://api-host.example";

	/** The params, with the method's name under "method". */
	public HashMap<String, String> params=new HashMap<String, String>();
	APIHandler handler;
	private Context progressContext;
	private ProgressDialog progress;
	private volatile boolean canceled;

	public APIRequest(String method){
		params.put("method", method);
	}

	public APIRequest param(String key, String value){
		params.put(key, value);
		return this;
	}

	public APIRequest param(String key, int value){
		return param(key, value+"");
	}

	public APIRequest handler(APIHandler h){
		handler=h;
		return this;
	}

	/** With exec(Context) or exec(View), shows a progress dialog while the request runs; cancelling the dialog cancels it. */
	public APIRequest wrapProgress(Context context){
		progressContext=context;
		return this;
	}

	/** Callback on the UI thread. */
	public APIRequest exec(Context context){
		showProgress();
		start(new Handler(Looper.getMainLooper()));
		return this;
	}

	/** Callback on the UI thread. */
	public APIRequest exec(View view){
		return exec(view.getContext());
	}

	/** Callback on the worker thread. */
	public APIRequest exec(){
		start(null);
		return this;
	}

	/** Runs on the caller's thread and returns when the callback has run. */
	public APIRequest execSync(){
		deliver(run(), null);
		return this;
	}

	public void cancel(){
		canceled=true;
		if(progress!=null){
			final ProgressDialog p=progress;
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run(){
					p.dismiss();
				}
			});
		}
	}

	private void showProgress(){
		if(progressContext==null)
			return;
		progress=new ProgressDialog(progressContext);
		progress.setMessage(progressContext.getResources().getString(R.string.loading));
		progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				cancel();
			}
		});
		progress.show();
	}

	private void start(final Handler ui){
		new Thread(new Runnable(){
			public void run(){
				deliver(APIRequest.this.run(), ui);
			}
		}).start();
	}

	private void deliver(final Object result, Handler ui){
		if(ui==null){
			if(!canceled)
				invokeCallback(result);
			return;
		}
		ui.post(new Runnable(){
			public void run(){
				if(progress!=null)
					progress.dismiss();
				if(!canceled)
					invokeCallback(result);
			}
		});
	}

	/** Sends the request and parses the answer; any failure gives an ErrorResponse. */
	private Object run(){
		try{
			JSONObject o=new JSONObject(send());
			if(o.has("error")){
				JSONObject e=o.getJSONObject("error");
				return new ErrorResponse(e.optInt("error_code"), e.optString("error_msg"));
			}
			if(canceled)
				return null;
			Object result=parse(o);
			if(result==null)
				return new ErrorResponse(-2, "parse error");
			return result;
		}catch(Exception x){
			Log.w("vk", x);
			return new ErrorResponse(-1, x.toString());
		}
	}

	private String send() throws Exception{
		String host=VKApplication.context.getSharedPreferences((String)null, 0).getString(HOST_PREF, DEFAULT_HOST);
		StringBuilder body=new StringBuilder();
		for(Map.Entry<String, String> e:params.entrySet()){
			if(e.getKey().equals("method"))
				continue;
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		}
		if(Global.accessToken!=null)
			body.append("access_token=").append(URLEncoder.encode(Global.accessToken, "UTF-8"));
		Log.d("vk", "API "+params.get("method"));
		HttpURLConnection conn=(HttpURLConnection)new URL(host+"/method/"+params.get("method")).openConnection();
		try{
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out=conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return new String(readAll(conn.getInputStream()), "UTF-8");
		}finally{
			conn.disconnect();
		}
	}

	/** Turns the answer into the result that invokeCallback gets; null means it can't be read. */
	public Object parse(JSONObject o){
		return o;
	}

	public void invokeCallback(Object result){
		if(handler==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse er=(ErrorResponse)result;
			handler.fail(er.errorCode, er.errorMessage);
		}else{
			handler.success((JSONObject)result);
		}
	}

	/** All the bytes of a response stream, which is then closed. */
	public static byte[] readAll(InputStream in) throws IOException{
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		byte[] b=new byte[8192];
		for(int n;(n=in.read(b))>0;)
			buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}

	public static String md5(String s){
		try{
			byte[] d=MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb=new StringBuilder();
			for(byte b:d)
				sb.append(String.format("%02x", b&0xff));
			return sb.toString();
		}catch(Exception x){
			throw new RuntimeException(x);
		}
	}

	public static abstract class APIHandler{
		public abstract void success(JSONObject o);
		public void fail(int ecode, String emsg){}
	}

	/** An API error (error_code, error_msg), or a failed request (-1) or answer (-2). */
	public static class ErrorResponse{
		public int errorCode;
		public String errorMessage;

		public ErrorResponse(int errorCode, String errorMessage){
			this.errorCode=errorCode;
			this.errorMessage=errorMessage;
		}
	}
}
