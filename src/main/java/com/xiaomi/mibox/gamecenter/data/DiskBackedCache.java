/*
 * Keeps a string-to-string map in memory and persists it to one file named "gamecenter" in the app
 * files directory. init constructs the instance, which loads the file at once. get and put work on
 * the map, or on an overlay map when one is set, and nothing reaches disk until flush calls save.
 * The file holds the magic bytes, a version byte, a short entry count and length-prefixed
 * key/value pairs. The whole buffer goes through CacheCleanupPolicy.crypt with the token bytes on
 * both write and read.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CacheCleanupPolicy;

public class DiskBackedCache {
	/**
	 * Leading bytes checked after loading; a file whose transformed content does not start with
	 * these ten bytes is ignored and the map stays empty.
	 */
	private static final byte[] magic = { 'g', 'a', 'm', 'e', 'c', 'e', 'n', 't', 'e', 'r' };
	private static final String token = "CACHE_FILE_KEY_PLACEHOLDER";
	/**
	 * Written as a single byte right after the magic.
	 */
	private static int version = 1;
	private static volatile DiskBackedCache instance = null;

	private ConcurrentHashMap<String, String> entries = new ConcurrentHashMap<String, String>(
			256);
	/**
	 * When non-null, put writes here instead of entries and get checks it first, so overlaid
	 * values shadow entries and are not part of what save writes.
	 */
	private ConcurrentHashMap<String, String> overlay = null;

	private Context context = null;

	private DiskBackedCache(Context context) {
		this.context = context;
		load();
	}

	public static DiskBackedCache getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new DiskBackedCache(context);
	}

	/**
	 * Returns null when no overlay exists, which makes get fall back to entries.
	 */
	private String getOverlay(String key) {
		if (overlay == null)
			return null;

		return overlay.get(key);
	}

	private boolean putOverlay(String key, String value) {
		if (overlay == null)
			return false;

		overlay.put(key, value);
		return true;
	}

	/**
	 * Mirrors writeString: a 16-bit length, then that many bytes decoded with the platform default
	 * charset.
	 */
	private synchronized String readString(DataInputStream dis) throws IOException {
		int len = dis.readShort();
		byte[] bytes = new byte[len];
		dis.read(bytes);
		return new String(bytes);
	}

	/**
	 * The stored length is the encoded byte count, not the char count; "é" in UTF-8 writes length
	 * 2 followed by two bytes.
	 */
	private synchronized void writeString(DataOutputStream dos, String str) throws IOException {
		byte[] bytes = str.getBytes();
		dos.writeShort(bytes.length);
		dos.write(bytes);
	}

	/**
	 * Builds the whole file in an in-memory buffer first, then overwrites the file (append false)
	 * in one write. An exception during serialization therefore happens before the file is opened
	 * and leaves the previous file untouched. Exceptions are printed and swallowed.
	 */
	private synchronized void save() {
		if (context.getFilesDir() == null) {
			return;
		}

		File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "gamecenter");
		byte[] bytes;

		ByteArrayOutputStream bos = new ByteArrayOutputStream(2 * 1024);
		DataOutputStream dos = new DataOutputStream(bos);

		FileOutputStream fos = null;
		try {
			dos.write(magic);
			dos.writeByte(version);
			// load reads this count back to know how many key/value pairs follow.
			dos.writeShort(entries.size());
			Iterator<Map.Entry<String, String>> it = entries.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				writeString(dos, entry.getKey());
				writeString(dos, entry.getValue());
			}

			// The transform covers the magic too, so load must reverse it before it can check the
			// magic.
			bytes = CacheCleanupPolicy.crypt(bos.toByteArray(), token.getBytes());
			fos = new FileOutputStream(file, false);
			fos.write(bytes);
			fos.flush();
			bos.close();// Need not close this, since it's a ByteArrayOutputStream
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dos.close();
			} catch (Exception ignoreEx) {
				ignoreEx.printStackTrace();
			}
			try {
				fos.close();
			} catch (Exception ignorableEx) {
				ignorableEx.printStackTrace();
			}
		}
	}

	/**
	 * Overlay first, then entries; null when neither holds the key.
	 */
	public synchronized String get(String key) {
		String result = getOverlay(key);
		if (result == null) {
			result = entries.get(key);
		}
		return result;
	}

	/**
	 * putOverlay returns false only when there is no overlay, and only then is entries updated.
	 */
	public synchronized void put(String key, String value) {
		if (!putOverlay(key, value)) {
			entries.put(key, value);
		}
	}

	/**
	 * Clears entries first. Any early return therefore leaves an empty map: no context, no files
	 * directory, a missing or empty file, a read error, or a bad magic.
	 */
	public void load() {
		entries.clear();
		if (context == null || context.getFilesDir() == null) {
			return;
		}

		File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "gamecenter");
		if (file.exists()) {
			int size = (int) file.length();
			if (size == 0) {
				return;
			}
			byte[] bytes = new byte[size];
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				is.read(bytes);
				is.close();
			} catch (Exception e) {
				return;
			}

			// Same call and token as save, so bytes written by save come back in their serialized
			// form.
			bytes = CacheCleanupPolicy.crypt(bytes, token.getBytes());
			boolean isMagicOk = true;
			// A file shorter than the magic fails the check.
			for (int i = 0; i < magic.length; i++) {
				if (i >= bytes.length || bytes[i] != magic[i]) {
					isMagicOk = false;
					break;
				}
			}

			if (!isMagicOk) {
				return;
			}

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			try {
				dis.skip(magic.length);
				byte ver = dis.readByte();
				boolean diffVersion = (ver != version && 1 == ver);
				short len = dis.readShort();
				// Pairs parsed before an exception stay in the map; the rest are dropped.
				for (int i = 0; i < len; i++) {
					String key = readString(dis);
					String value = readString(dis);
					if (key != null & value != null) {
						entries.put(key, value);
					}
				}
				
				if (diffVersion) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					dis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The only public way to write the map to disk.
	 */
	public synchronized void flush() {
		save();
	}
}
