package com.syvitix.android.media.rtmp;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

import com.syvitix.android.Log;
import com.syvitix.android.VKApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client side of RTMP for a call: the handshake, chunked messages, AMF0 commands (connect,
 * createStream, publish, play), data messages sent on the published stream and those that arrive
 * on the played ones.
 *
 * The media is a stand-in: capturing, encoding and decoding audio and video are a device's and a
 * renderer's work. No audio is recorded or played (only its routing is set), the camera's preview
 * frames are sent raw as video messages as they come, and received video only tells the listener
 * that it has started (VideoOutput draws nothing).
 */
public class RTMPClient {
	/** Audio goes to the loudspeaker when true, else to the earpiece. */
	public static boolean useSpeaker;

	private static final int CHUNK_SIZE=128;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private ExecutorService writer;
	private RPCListener listener;
	private long startTime;
	private int inChunkSize=CHUNK_SIZE;
	private int nextTransaction=1;
	/** Answers (_result/_error, whole) by transaction id, until invoke takes them. */
	private final HashMap<Integer, Object[]> results=new HashMap<Integer, Object[]>();
	private boolean closed;
	private volatile boolean disconnected;
	private boolean videoStarted;
	private volatile int publishStreamID;
	private volatile boolean framePending;
	private Camera camera;

	public interface RPCListener{
		public void onCommand(String methodName, Object[] args);
		public void onConnectionSuddenlyClosed();
		public void onInVideoStarted();
	}

	public void setRPCListener(RPCListener l){
		listener=l;
	}

	/**
	 * Connects to host ("host[:port][/app]", port 1935 by default) and sends connect with the two
	 * params after its command object; returns when the server has accepted it.
	 */
	public void connect(String host, String param1, String param2) throws Exception{
		int port=1935;
		String app="";
		int i=host.indexOf('/');
		if(i>=0){
			app=host.substring(i+1);
			host=host.substring(0, i);
		}
		i=host.indexOf(':');
		if(i>=0){
			port=Integer.parseInt(host.substring(i+1));
			host=host.substring(0, i);
		}
		socket=new Socket(host, port);
		try{
			socket.setTcpNoDelay(true);
			in=new BufferedInputStream(socket.getInputStream());
			out=new BufferedOutputStream(socket.getOutputStream());
			handshake();
		}catch(Exception x){
			try{
				socket.close();
			}catch(Exception xx){}
			throw x;
		}
		startTime=System.currentTimeMillis();
		writer=Executors.newSingleThreadExecutor();
		new Thread(new Runnable(){
			public void run(){
				read();
			}
		}, "RTMP reader").start();
		AudioManager am=(AudioManager)VKApplication.context.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		am.setSpeakerphoneOn(useSpeaker);
		HashMap<String, Object> cmd=new HashMap<String, Object>();
		cmd.put("app", app);
		cmd.put("tcUrl", "rtmp://"+host+":"+port+"/"+app);
		try{
			invoke("connect", 0, 3, new Object[]{cmd, param1, param2});
		}catch(Exception x){
			disconnect();
			throw x;
		}
	}

	/** C0+C1 out, S0+S1+S2 in, C2 (the echo of S1) out. */
	private void handshake() throws IOException{
		byte[] c1=new byte[1536];
		new Random().nextBytes(c1);
		Arrays.fill(c1, 0, 8, (byte)0);
		out.write(3);
		out.write(c1);
		out.flush();
		byte[] s=new byte[1+1536*2];
		new DataInputStream(in).readFully(s);
		out.write(s, 1, 1536);
		out.flush();
	}

	/**
	 * Sends a command and waits for its answer; returns what follows the transaction id
	 * (the command object, then the values). An _error answer throws.
	 */
	public Object[] invoke(String method, int msgStreamID, int chunkStreamID, Object[] args) throws Exception{
		int txn;
		synchronized(results){
			txn=nextTransaction++;
		}
		Object[] cmd=new Object[args.length+2];
		cmd[0]=method;
		cmd[1]=txn;
		System.arraycopy(args, 0, cmd, 2, args.length);
		write(chunkStreamID, 20, msgStreamID, cmd);
		Object[] r;
		synchronized(results){
			while(!results.containsKey(txn) && !closed)
				results.wait();
			r=results.remove(txn);
		}
		if(r==null)
			throw new IOException("connection closed");
		if("_error".equals(r[0]))
			throw new IOException(method+": "+(r.length>3 ? r[3] : "error"));
		return Arrays.copyOfRange(r, 2, r.length);
	}

	public void publish(String streamName, int streamID) throws Exception{
		write(8, 20, streamID, new Object[]{"publish", 0, null, streamName, "live"});
		publishStreamID=streamID;
	}

	public void play(String streamName, int streamID) throws Exception{
		write(8, 20, streamID, new Object[]{"play", 0, null, streamName});
	}

	/** A data message on the published stream, relayed to those who play it. */
	public void send(String name, int streamID, Object... args) throws Exception{
		Object[] msg=new Object[args.length+1];
		msg[0]=name;
		System.arraycopy(args, 0, msg, 1, args.length);
		write(5, 18, streamID, msg);
	}

	/** Sends the camera's preview frames on the published stream; a frame still queued drops the next. */
	public void setCamera(Camera cam){
		disableCamera();
		camera=cam;
		if(cam==null)
			return;
		cam.setPreviewCallback(new Camera.PreviewCallback(){
			public void onPreviewFrame(byte[] data, Camera c){
				if(publishStreamID==0 || framePending)
					return;
				try{
					framePending=true;
					write(6, 9, publishStreamID, data);
				}catch(Exception x){
					framePending=false;
				}
			}
		});
	}

	public void disableCamera(){
		if(camera!=null){
			try{
				camera.setPreviewCallback(null);
			}catch(Exception x){}
		}
		camera=null;
	}

	/** Stops sending on the streams of a connection that is gone. */
	public void releaseStreams(){
		disableCamera();
		publishStreamID=0;
	}

	public void disconnect(){
		disconnected=true;
		disableCamera();
		try{
			socket.close();
		}catch(Exception x){}
		if(writer!=null)
			writer.shutdown();
	}

	private void write(int csid, int type, int streamID, Object[] values) throws IOException{
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		DataOutputStream d=new DataOutputStream(buf);
		for(Object v:values)
			writeAMF(d, v);
		write(csid, type, streamID, buf.toByteArray());
	}

	/** Queues one message, cut in chunks: the first with a full header, the rest with none. */
	private void write(final int csid, final int type, final int streamID, final byte[] data){
		final long time=System.currentTimeMillis()-startTime;
		writer.execute(new Runnable(){
			public void run(){
				try{
					boolean ext=time>=0xFFFFFF;
					for(int off=0;off==0 || off<data.length;off+=CHUNK_SIZE){
						if(off==0){
							out.write(csid);
							write24(ext ? 0xFFFFFF : (int)time);
							write24(data.length);
							out.write(type);
							for(int i=0;i<4;i++)
								out.write(streamID>>(8*i));
						}else{
							out.write(0xC0 | csid);
						}
						if(ext)
							new DataOutputStream(out).writeInt((int)time);
						out.write(data, off, Math.min(CHUNK_SIZE, data.length-off));
					}
					out.flush();
				}catch(IOException x){
					try{
						socket.close();
					}catch(Exception xx){}
				}
				if(type==9)
					framePending=false;
			}
		});
	}

	private void write24(int v) throws IOException{
		out.write(v>>16);
		out.write(v>>8);
		out.write(v);
	}

	private static class Chunk{
		int length, type, streamID;
		boolean extended;
		byte[] data;
		int pos;
	}

	/** Reads chunks until the socket closes, handing on each whole message. */
	private void read(){
		DataInputStream d=new DataInputStream(in);
		HashMap<Integer, Chunk> chunks=new HashMap<Integer, Chunk>();
		try{
			while(true){
				int b=d.readUnsignedByte();
				int fmt=b>>6, csid=b & 63;
				if(csid==0)
					csid=64+d.readUnsignedByte();
				else if(csid==1)
					csid=64+d.readUnsignedByte()+d.readUnsignedByte()*256;
				Chunk c=chunks.get(csid);
				if(c==null)
					chunks.put(csid, c=new Chunk());
				if(fmt<3){
					int t=read24(d);
					if(fmt<2){
						c.length=read24(d);
						c.type=d.readUnsignedByte();
					}
					if(fmt==0)
						c.streamID=Integer.reverseBytes(d.readInt());
					c.extended=t==0xFFFFFF;
				}
				if(c.extended)
					d.readInt();
				if(c.data==null){
					c.data=new byte[c.length];
					c.pos=0;
				}
				int n=Math.min(inChunkSize, c.length-c.pos);
				d.readFully(c.data, c.pos, n);
				c.pos+=n;
				if(c.pos==c.length){
					byte[] msg=c.data;
					c.data=null;
					handle(c.type, msg);
				}
			}
		}catch(Exception x){
			if(!disconnected)
				Log.w("vk_RTMP", x);
		}
		synchronized(results){
			closed=true;
			results.notifyAll();
		}
		writer.shutdown();
		if(!disconnected && listener!=null)
			listener.onConnectionSuddenlyClosed();
	}

	private static int read24(DataInputStream d) throws IOException{
		return (d.readUnsignedByte()<<16) | (d.readUnsignedByte()<<8) | d.readUnsignedByte();
	}

	private void handle(int type, byte[] msg) throws IOException{
		if(type==1){
			inChunkSize=new DataInputStream(new ByteArrayInputStream(msg)).readInt() & 0x7FFFFFFF;
		}else if(type==9){
			if(!videoStarted){
				videoStarted=true;
				if(listener!=null)
					listener.onInVideoStarted();
			}
		}else if(type==18 || type==20){
			DataInputStream d=new DataInputStream(new ByteArrayInputStream(msg));
			ArrayList<Object> l=new ArrayList<Object>();
			while(d.available()>0)
				l.add(readAMF(d));
			Object[] a=l.toArray();
			if(type==20 && ("_result".equals(a[0]) || "_error".equals(a[0]))){
				synchronized(results){
					results.put(((Double)a[1]).intValue(), a);
					results.notifyAll();
				}
			}else if(type==20 && "onStatus".equals(a[0])){
				Log.d("vk_RTMP", "status "+a[a.length-1]);
			}else if(listener!=null){
				// A command message has a transaction id and a command object before its args.
				listener.onCommand((String)a[0], Arrays.copyOfRange(a, type==20 ? 3 : 1, a.length));
			}
		}
		// Audio (8) is not played, the other control messages need nothing.
	}

	private static void writeAMF(DataOutputStream d, Object o) throws IOException{
		if(o==null){
			d.write(5);
		}else if(o instanceof Number){
			d.write(0);
			d.writeDouble(((Number)o).doubleValue());
		}else if(o instanceof String){
			d.write(2);
			writeString(d, (String)o);
		}else if(o instanceof Map){
			d.write(3);
			for(Map.Entry<?, ?> e:((Map<?, ?>)o).entrySet()){
				writeString(d, (String)e.getKey());
				writeAMF(d, e.getValue());
			}
			d.writeShort(0);
			d.write(9);
		}else{
			throw new IllegalArgumentException("no AMF0 type for "+o.getClass());
		}
	}

	private static void writeString(DataOutputStream d, String s) throws IOException{
		byte[] b=s.getBytes("UTF-8");
		d.writeShort(b.length);
		d.write(b);
	}

	private static Object readAMF(DataInputStream d) throws IOException{
		int t=d.readUnsignedByte();
		switch(t){
			case 0:
				return d.readDouble();
			case 1:
				return d.readUnsignedByte()!=0;
			case 2:
				return readString(d, d.readUnsignedShort());
			case 8:
				d.readInt();
			case 3:
				HashMap<String, Object> m=new HashMap<String, Object>();
				while(true){
					String k=readString(d, d.readUnsignedShort());
					if(k.length()==0){
						d.readUnsignedByte();
						return m;
					}
					m.put(k, readAMF(d));
				}
			case 5:
			case 6:
				return null;
			case 12:
				return readString(d, d.readInt());
			default:
				throw new IOException("AMF0 type "+t);
		}
	}

	private static String readString(DataInputStream d, int len) throws IOException{
		byte[] b=new byte[len];
		d.readFully(b);
		return new String(b, "UTF-8");
	}
}
