/*
 * Serves as the in-memory image cache for a Volley ImageLoader, keyed by the URL string the loader
 * passes in. Bitmaps live in an LruCache whose budget is counted in bytes, and the least recently
 * used ones are evicted first. The constructor also makes sure the app cache directory exists.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class BitmapCache implements ImageLoader.ImageCache {
	private LruCache<String, Bitmap> memoryCache;
	private File cacheDir;
	
	public BitmapCache(Context context) {
		// Capacity is 1024 * 1024 * 10 = 10,485,760 because sizeOf reports bytes, not entries; a
		// 100x100 ARGB_8888 bitmap has 400 row bytes times 100 rows, so it counts as 40,000.
		memoryCache = new LruCache<String, Bitmap>(1024 * 1024 * 10) {
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmapSize(key, bitmap);
			}

			protected int bitmapSize(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		cacheDir = context.getCacheDir();
		// A SecurityException from mkdirs is logged and construction goes on with the memory cache
		// still usable.
		if (!cacheDir.exists()) {
			try {
				cacheDir.mkdirs();
			} catch (SecurityException se) {
				Log.e("BitmapCache", "Error creating cache folder" + se.toString());
			}
		}
	}

	@Override
	public Bitmap getBitmap(String url) {		
		return memoryCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}

}
