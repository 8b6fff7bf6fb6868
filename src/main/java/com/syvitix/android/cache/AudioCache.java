package com.syvitix.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;

import com.syvitix.android.AudioFile;
import com.syvitix.android.AudioPlayerService;
import com.syvitix.android.Log;
import com.syvitix.android.VKApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

/**
 * Tracks kept on the card, in .vkontakte/cache/audio/<oid>_<aid>, with a row each in audio.db
 * once the file is whole. The player plays them from there, or through the Proxy, which keeps
 * what it streams. The saved list holds every cached track, the last played first.
 */
public class AudioCache {
	/** "oid_aid" of each cached track: the lists mark those rows. */
	public static Vector<String> cachedIDs=new Vector<String>();
	/** The proxy's downloads under way, by "oid_aid". */
	private static HashMap<String, Download> downloads=new HashMap<String, Download>();

	private static class Download {
		AudioFile file;
		volatile boolean user, abort;
	}

	public static void fillIDs(Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			Cursor c = db.query("audiolist", new String[]{"oid", "aid"}, null, null, null, null, null);
			cachedIDs.clear();
			while (c.moveToNext())
				cachedIDs.add(c.getInt(0) + "_" + c.getInt(1));
			c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading audio cache DB!", x);
		}
		db.close();
		helper.close();
	}

	public static AudioFile[] getCachedList(Context context) {
		CacheOpenHelper helper = new CacheOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		AudioFile[] rs = new AudioFile[0];
		try {
			Cursor c = db.query("audiolist", null, null, null, null, null, "last_played DESC, rowid DESC");
			rs = new AudioFile[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				rs[i] = new AudioFile(c.getInt(1), c.getInt(0), c.getString(2), c.getString(3), c.getInt(4), c.getString(5));
				i++;
			}
			c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading audio cache DB!", x);
		}
		db.close();
		helper.close();
		return rs;
	}

	/** The whole file is on the card. */
	public static boolean isCached(int oid, int aid) {
		return count(oid, aid, "") > 0 && getFile(oid, aid).exists();
	}

	/** The user saved the track, rather than only played it. */
	public static boolean isCachedByUser(int oid, int aid) {
		return count(oid, aid, " AND `user`=1") > 0;
	}

	/**
	 * Saves the player's current track for the user: a cached one only changes its flag, one
	 * that the proxy is fetching is kept whatever comes, and any other is fetched now.
	 */
	public static void saveCurrent(boolean byUser) {
		AudioFile f = getCurrentFile();
		if (f == null)
			return;
		if (isCached(f.oid, f.aid)) {
			CacheOpenHelper helper = new CacheOpenHelper(VKApplication.context);
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("user", byUser);
				db.update("audiolist", values, "`oid`=? AND `aid`=?", new String[]{f.oid + "", f.aid + ""});
			} catch (Exception x) {
				Log.e("vk", "Error writing audio cache DB!", x);
			}
			db.close();
			helper.close();
			listChanged(VKApplication.context);
			return;
		}
		final Download d;
		synchronized (downloads) {
			Download running = downloads.get(f.oid + "_" + f.aid);
			if (running != null) {
				running.user = byUser;
				return;
			}
			if (f.url == null)
				return;
			d = new Download();
			d.file = f;
			d.user = byUser;
			downloads.put(f.oid + "_" + f.aid, d);
		}
		new Thread(new Runnable(){
			public void run(){
				download(VKApplication.context, d, d.file.url, d.file.oid, d.file.aid, 0, null);
			}
		}).start();
	}

	/** Deletes the current track's file and row. */
	public static void deleteCurrent() {
		AudioFile f = getCurrentFile();
		if (f == null)
			return;
		synchronized (downloads) {
			Download running = downloads.get(f.oid + "_" + f.aid);
			if (running != null)
				running.user = false;
		}
		CacheOpenHelper helper = new CacheOpenHelper(VKApplication.context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.delete("audiolist", "`oid`=? AND `aid`=?", new String[]{f.oid + "", f.aid + ""});
		} catch (Exception x) {
			Log.e("vk", "Error writing audio cache DB!", x);
		}
		db.close();
		helper.close();
		getFile(f.oid, f.aid).delete();
		cachedIDs.remove(f.oid + "_" + f.aid);
		listChanged(VKApplication.context);
	}

	public static void updatePlayTime(int oid, int aid) {
		CacheOpenHelper helper = new CacheOpenHelper(VKApplication.context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("last_played", (int) (System.currentTimeMillis() / 1000));
			db.update("audiolist", values, "`oid`=? AND `aid`=?", new String[]{oid + "", aid + ""});
		} catch (Exception x) {
			Log.e("vk", "Error writing audio cache DB!", x);
		}
		db.close();
		helper.close();
	}

	/** The player left the track: its download stops unless the user saved it. */
	public static void endPlayback(int oid, int aid) {
		synchronized (downloads) {
			Download d = downloads.get(oid + "_" + aid);
			if (d != null && !d.user)
				d.abort = true;
		}
	}

	/** Deletes every cached file and row. */
	public static void clear() {
		CacheOpenHelper helper = new CacheOpenHelper(VKApplication.context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.delete("audiolist", null, null);
		} catch (Exception x) {
			Log.e("vk", "Error writing audio cache DB!", x);
		}
		db.close();
		helper.close();
		File[] files = getFile(0, 0).getParentFile().listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		cachedIDs.clear();
		listChanged(VKApplication.context);
	}

	private static File getFile(int oid, int aid) {
		return new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio/" + oid + "_" + aid);
	}

	private static int count(int oid, int aid, String where) {
		CacheOpenHelper helper = new CacheOpenHelper(VKApplication.context);
		SQLiteDatabase db = helper.getReadableDatabase();
		int r = 0;
		try {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM `audiolist` WHERE `oid`=? AND `aid`=?" + where, new String[]{oid + "", aid + ""});
			c.moveToFirst();
			r = c.getInt(0);
			c.close();
		} catch (Exception x) {
			Log.e("vk", "Error reading audio cache DB!", x);
		}
		db.close();
		helper.close();
		return r;
	}

	/** The file the player is on; null when it isn't running. */
	private static AudioFile getCurrentFile() {
		AudioPlayerService player = AudioPlayerService.sharedInstance;
		return player == null ? null : player.getCurrentFile();
	}

	private static void listChanged(Context context) {
		context.sendBroadcast(new Intent(AudioPlayerService.B_ACTION_UPDATE_AUDIO_LISTS).putExtra("reload_cached_list", true));
	}

	/**
	 * Fetches url from the byte from on, writing it to out (the player; null for none) and, for a
	 * download d, to the track's file: a whole one is kept and gets its row, a part is dropped.
	 * The download goes on when the player leaves, until endPlayback stops it.
	 */
	private static void download(Context context, Download d, String url, int oid, int aid, long from, OutputStream out) {
		File tmp = new File(getFile(oid, aid).getPath() + ".tmp");
		boolean whole = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (from > 0)
				conn.setRequestProperty("Range", "bytes=" + from + "-");
			InputStream in = conn.getInputStream();
			long length = conn.getContentLength();
			// a server that ignores Range sends the whole file
			if (from > 0 && conn.getResponseCode() != 206) {
				length = length < 0 ? -1 : length - from;
				for (long skip = from; skip > 0; )
					skip -= in.skip(skip);
			}
			if (out != null)
				out.write(headers(from, length < 0 ? -1 : from + length));
			OutputStream file = null;
			if (d != null) {
				tmp.getParentFile().mkdirs();
				file = new FileOutputStream(tmp);
			}
			long n = 0;
			byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) > 0 && (d == null || !d.abort)) {
				n += r;
				if (file != null)
					file.write(buf, 0, r);
				if (out != null) {
					try {
						out.write(buf, 0, r);
					} catch (IOException x) {
						out = null;
						if (d == null)
							break;
					}
				}
			}
			in.close();
			if (file != null)
				file.close();
			whole = d != null && !d.abort && (length < 0 || n == length);
		} catch (Exception x) {
			Log.w("vk", x);
		}
		if (d == null)
			return;
		synchronized (downloads) {
			downloads.remove(oid + "_" + aid);
		}
		if (whole && tmp.renameTo(getFile(oid, aid))) {
			CacheOpenHelper helper = new CacheOpenHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("oid", oid);
				values.put("aid", aid);
				values.put("artist", d.file.artist);
				values.put("title", d.file.title);
				values.put("duration", d.file.duration);
				values.put("url", url);
				values.put("user", d.user);
				values.put("last_played", (int) (System.currentTimeMillis() / 1000));
				db.insertWithOnConflict("audiolist", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception x) {
				Log.e("vk", "Error writing audio cache DB!", x);
			}
			db.close();
			helper.close();
			if (!cachedIDs.contains(oid + "_" + aid))
				cachedIDs.add(oid + "_" + aid);
			listChanged(context);
		} else {
			tmp.delete();
		}
	}

	/** Answers bytes from on of a file of this length (-1: unknown). */
	private static byte[] headers(long from, long length) {
		String h = (from > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n") + "Content-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\nConnection: close\r\n";
		if (length >= 0) {
			h += "Content-Length: " + (length - from) + "\r\n";
			if (from > 0)
				h += "Content-Range: bytes " + from + "-" + (length - 1) + "/" + length + "\r\n";
		}
		return (h + "\r\n").getBytes();
	}

	/**
	 * The local HTTP server that the player streams through, on 127.0.0.1:48329. A request's path
	 * is "/" + Base64 (URL-safe, unpadded) of "url___oid___aid", maybe with ".mp3" after it. A
	 * cached track is served from its file, any other fetched from url and kept (see download);
	 * a Range from a byte on gets that part. A second proxy finds the port taken and ends.
	 */
	public static class Proxy extends Thread {
		private Context context;

		public Proxy(Context context) {
			this.context = context;
			setDaemon(true);
		}

		public void run() {
			ServerSocket server;
			try {
				server = new ServerSocket(48329, 10, InetAddress.getByName("127.0.0.1"));
			} catch (Exception x) {
				Log.w("vk", x);
				return;
			}
			while (true) {
				try {
					final Socket s = server.accept();
					new Thread(new Runnable(){
						public void run(){
							serve(s);
						}
					}).start();
				} catch (Exception x) {
					Log.w("vk", x);
				}
			}
		}

		private void serve(Socket s) {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String path = r.readLine().split(" ")[1].substring(1);
				long from = 0;
				String line;
				while ((line = r.readLine()) != null && line.length() > 0) {
					if (line.toLowerCase().startsWith("range: bytes="))
						from = Long.parseLong(line.substring(13, line.indexOf('-')).trim());
				}
				if (path.endsWith(".mp3"))
					path = path.substring(0, path.length() - 4);
				String u = new String(Base64.decode(path, 11), "UTF-8");
				int i = u.lastIndexOf("___"), j = u.lastIndexOf("___", i - 1);
				int oid = Integer.parseInt(u.substring(j + 3, i)), aid = Integer.parseInt(u.substring(i + 3));
				OutputStream out = s.getOutputStream();
				if (isCached(oid, aid)) {
					File f = getFile(oid, aid);
					out.write(headers(from, f.length()));
					InputStream in = new FileInputStream(f);
					in.skip(from);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
					in.close();
				} else {
					Download d = null;
					synchronized (downloads) {
						if (from == 0 && !downloads.containsKey(oid + "_" + aid)) {
							d = new Download();
							AudioFile f = getCurrentFile();
							d.file = f != null && f.oid == oid && f.aid == aid ? f : new AudioFile(aid, oid, null, null, 0, null);
							downloads.put(oid + "_" + aid, d);
						}
					}
					download(context, d, u.substring(0, j), oid, aid, from, out);
				}
			} catch (Exception x) {
				Log.w("vk", x);
			}
			try {
				s.close();
			} catch (Exception x) {
			}
		}
	}

	private static class CacheOpenHelper extends RetryingOpenHelper {
		public CacheOpenHelper(Context context) {
			super(context, "audio.db", 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CacheTables.createAudio(db);
		}
	}
}
