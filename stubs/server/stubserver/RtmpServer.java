/*
 * Accepts RTMP connections on the loopback interface, each served on its own daemon thread by a
 * Conn that does the handshake, rebuilds messages from chunks and answers commands. connect is
 * admitted only with a user and key registered by allow(). publish ties a stream id to a name, and
 * play adds the connection to the shared players map. Audio, video and data published under a name
 * are rewritten to every player of that name. The server's lock guards the shared maps, and each
 * Conn's lock guards its writes.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement of the calls' media server (RTMP) on 127.0.0.1: the handshake, chunked messages,
 * the AMF0 commands connect, createStream, publish and play, and a relay of what is published
 * under a name (audio, video, data messages) to the connections playing that name. connect's two
 * params must be a user and the key that allow() gave it. No media is looked at.
 */
public class RtmpServer {
	private final ServerSocket server;
	private final Map<String, String> keys=new HashMap<>();
	/** Stream name -> the connections playing it, with their stream ids. */
	private final Map<String, List<Object[]>> players=new HashMap<>();
	private final List<Conn> conns=new ArrayList<>();

	public RtmpServer(int port) throws IOException{
		server=new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t=new Thread(() -> {
			try{
				while(true){
					Conn c=new Conn(server.accept());
					synchronized(this){
						conns.add(c);
					}
					Thread ct=new Thread(c::run, "rtmp conn");
					ct.setDaemon(true);
					ct.start();
				}
			}catch(IOException x){
				// closed by stop()
			}
		}, "rtmp accept");
		t.setDaemon(true);
		t.start();
	}

	public int port(){
		return server.getLocalPort();
	}

	/** Lets connect(user, key) in. */
	public synchronized void allow(String user, String key){
		keys.put(user, key);
	}

	/** Closes the server and every connection. */
	public synchronized void stop(){
		try{
			server.close();
		}catch(IOException x){}
		for(Conn c:new ArrayList<>(conns))
			c.close();
	}

	private class Conn{
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		int inChunkSize=128, nextStream=1;
		/** Published stream id -> its name. */
		final Map<Integer, String> published=new HashMap<>();
		/** Per chunk stream: {length, type, stream id, timestamp, extended}, and the message being read. */
		final Map<Integer, int[]> headers=new HashMap<>();
		final Map<Integer, ByteArrayOutputStream> partial=new HashMap<>();

		Conn(Socket s) throws IOException{
			socket=s;
			in=new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out=new BufferedOutputStream(s.getOutputStream());
		}

		void run(){
			try{
				byte[] c1=new byte[1537];
				in.readFully(c1);
				synchronized(this){
					out.write(3);
					out.write(new byte[1536]);
					out.write(c1, 1, 1536);
					out.flush();
				}
				in.readFully(new byte[1536]);
				while(true)
					readChunk();
			}catch(IOException x){
				// the client left, or stop()
			}
			close();
		}

		void readChunk() throws IOException{
			int b=in.readUnsignedByte();
			int fmt=b>>6, csid=b & 63;
			if(csid==0)
				csid=64+in.readUnsignedByte();
			else if(csid==1)
				csid=64+in.readUnsignedByte()+in.readUnsignedByte()*256;
			int[] h=headers.computeIfAbsent(csid, k -> new int[5]);
			if(fmt<3){
				int t=read24();
				if(fmt<2){
					h[0]=read24();
					h[1]=in.readUnsignedByte();
				}
				if(fmt==0)
					h[2]=Integer.reverseBytes(in.readInt());
				h[4]=t==0xFFFFFF ? 1 : 0;
				if(h[4]==1)
					t=in.readInt();
				h[3]=fmt==0 ? t : h[3]+t;
			}else if(h[4]==1){
				in.readInt();
			}
			ByteArrayOutputStream m=partial.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
			byte[] buf=new byte[Math.min(inChunkSize, h[0]-m.size())];
			in.readFully(buf);
			m.write(buf);
			if(m.size()==h[0]){
				partial.remove(csid);
				handle(h[1], h[2], h[3], m.toByteArray());
			}
		}

		int read24() throws IOException{
			return (in.readUnsignedByte()<<16) | (in.readUnsignedByte()<<8) | in.readUnsignedByte();
		}

		/**
		 * Only Set Chunk Size (1), commands (20) and published audio, video and data (8, 9, 18)
		 * are acted on. Abort, acknowledgement, user control and bandwidth messages are dropped,
		 * unlike an RTMP server following the protocol, which for example throws away a chunk
		 * stream's partial message on abort.
		 */
		void handle(int type, int stream, int time, byte[] msg) throws IOException{
			if(type==1){
				inChunkSize=new DataInputStream(new ByteArrayInputStream(msg)).readInt() & 0x7FFFFFFF;
			}else if(type==20){
				command(stream, msg);
			}else if((type==8 || type==9 || type==18) && published.containsKey(stream)){
				List<Object[]> to;
				synchronized(RtmpServer.this){
					to=new ArrayList<>(players.getOrDefault(published.get(stream), new ArrayList<>()));
				}
				for(Object[] p:to)
					((Conn)p[0]).write(type, (Integer)p[1], time, msg);
			}
		}

		void command(int stream, byte[] msg) throws IOException{
			DataInputStream d=new DataInputStream(new ByteArrayInputStream(msg));
			List<Object> a=new ArrayList<>();
			while(d.available()>0)
				a.add(readAMF(d));
			String name=(String)a.get(0);
			Object txn=a.get(1);
			switch(name){
				case "connect":
					String user=a.size()>3 ? (String)a.get(3) : null, key=a.size()>4 ? (String)a.get(4) : null;
					boolean ok;
					synchronized(RtmpServer.this){
						ok=key!=null && key.equals(keys.get(user));
					}
					// The answer is only _result or _error, with no Window Acknowledgement Size,
					// Set Peer Bandwidth or Stream Begin messages before it, as an RTMP server
					// sends them.
					if(ok)
						send(0, "_result", txn, Map.of("fmsVer", "stub"), status("status", "NetConnection.Connect.Success"));
					else
						send(0, "_error", txn, null, status("error", "NetConnection.Connect.Rejected"));
					break;
				case "createStream":
					send(0, "_result", txn, null, (double)nextStream++);
					break;
				case "publish":
					published.put(stream, (String)a.get(3));
					send(stream, "onStatus", 0.0, null, status("status", "NetStream.Publish.Start"));
					break;
				case "play":
					synchronized(RtmpServer.this){
						players.computeIfAbsent((String)a.get(3), k -> new ArrayList<>()).add(new Object[]{this, stream});
					}
					send(stream, "onStatus", 0.0, null, status("status", "NetStream.Play.Start"));
					break;
			}
		}

		Map<String, Object> status(String level, String code){
			return Map.of("level", level, "code", code);
		}

		void send(int stream, Object... values) throws IOException{
			ByteArrayOutputStream buf=new ByteArrayOutputStream();
			DataOutputStream d=new DataOutputStream(buf);
			for(Object v:values)
				writeAMF(d, v);
			write(20, stream, 0, buf.toByteArray());
		}

		/** One message on chunk stream 3: a full header, then chunks of 128 bytes with none. */
		synchronized void write(int type, int stream, int time, byte[] data){
			try{
				boolean ext=(time & 0xFFFFFFFFL)>=0xFFFFFF;
				DataOutputStream d=new DataOutputStream(out);
				for(int off=0;off==0 || off<data.length;off+=128){
					if(off==0){
						d.write(3);
						write24(d, ext ? 0xFFFFFF : time);
						write24(d, data.length);
						d.write(type);
						d.writeInt(Integer.reverseBytes(stream));
					}else{
						d.write(0xC3);
					}
					if(ext)
						d.writeInt(time);
					d.write(data, off, Math.min(128, data.length-off));
				}
				d.flush();
			}catch(IOException x){
				close();
			}
		}

		void write24(DataOutputStream d, int v) throws IOException{
			d.write(v>>16);
			d.write(v>>8);
			d.write(v);
		}

		void close(){
			try{
				socket.close();
			}catch(IOException x){}
			synchronized(RtmpServer.this){
				conns.remove(this);
				for(List<Object[]> l:players.values())
					l.removeIf(p -> p[0]==this);
			}
		}
	}

	static void writeAMF(DataOutputStream d, Object o) throws IOException{
		if(o==null){
			d.write(5);
		}else if(o instanceof Number){
			d.write(0);
			d.writeDouble(((Number)o).doubleValue());
		}else if(o instanceof String){
			d.write(2);
			byte[] b=((String)o).getBytes("UTF-8");
			d.writeShort(b.length);
			d.write(b);
		}else{
			d.write(3);
			for(Map.Entry<?, ?> e:((Map<?, ?>)o).entrySet()){
				byte[] b=((String)e.getKey()).getBytes("UTF-8");
				d.writeShort(b.length);
				d.write(b);
				writeAMF(d, e.getValue());
			}
			d.writeShort(0);
			d.write(9);
		}
	}

	static Object readAMF(DataInputStream d) throws IOException{
		int t=d.readUnsignedByte();
		switch(t){
			case 0:
				return d.readDouble();
			case 1:
				return d.readUnsignedByte()!=0;
			case 2:
				return readAMFString(d);
			case 3:
				Map<String, Object> m=new HashMap<>();
				while(true){
					String k=readAMFString(d);
					if(k.isEmpty()){
						d.readUnsignedByte();
						return m;
					}
					m.put(k, readAMF(d));
				}
			case 5:
			case 6:
				return null;
			default:
				throw new IOException("AMF0 type "+t);
		}
	}

	private static String readAMFString(DataInputStream d) throws IOException{
		byte[] b=new byte[d.readUnsignedShort()];
		d.readFully(b);
		return new String(b, "UTF-8");
	}
}
