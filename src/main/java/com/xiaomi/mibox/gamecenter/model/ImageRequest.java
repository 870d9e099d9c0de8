/*
 * Maps image paths to shared request objects and keeps their decoded bitmaps in one process-wide
 * memory cache. init must run before any other static call, because it creates both the registry
 * and the cache. The create methods turn a relative path into a CDN address with UrlBuilder,
 * derive a cache key from the path, and return the one request registered under that key, so
 * repeated calls share one object. Bitmaps are stored and fetched by address, while the cache key
 * also names the request's cache file.
 */
package com.xiaomi.mibox.gamecenter.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.UrlBuilder;
import unnamed.CacheCleanupPolicy;

public class ImageRequest {
    /**
     * Both statics are created by init and shared by every request.
     */
    private static BitmapCache cache;
    private static ImageMap registry;
    private String key;
    private String cacheName;
    private ImageProcessor processor;
    private boolean ready;

    /**
     * With an empty address, both key and cacheName stay null.
     */
    private ImageRequest(String key, String cacheKey) {
        if (!TextUtils.isEmpty(key)) {
            this.key = key;
            this.cacheName = CacheCleanupPolicy.toFileName(cacheKey);
        }
    }

    public static ImageRequest create(String cdn, String path) {
        String iconPath = path;
        if (!TextUtils.isEmpty(path) && !path.startsWith("http://")) {
            iconPath = UrlBuilder.buildUrl(cdn, "download", "png", null, path);
        }

        return registry.getOrCreate(iconPath, path);
    }

    public static ImageRequest build(String cdn, String subPath, String path) {
        return create(cdn, subPath, "png", path);
    }

    public static ImageRequest create(String cdn, String subPath, String imageType, String path) {
        String iconPath = path;
        String cacheKey = path;
        if (!TextUtils.isEmpty(path) && !path.startsWith("http://")) {
            iconPath = UrlBuilder.buildUrl(cdn, "thumbnail", imageType, subPath, path);
            if (!TextUtils.isEmpty(subPath)) {
                cacheKey = subPath + "/" + path;
            } else if (!TextUtils.isEmpty(imageType)) {
                cacheKey = imageType + "/" + path;
            } else {
                cacheKey = "thumbnail/" + path;
            }
        }

        return registry.getOrCreate(iconPath, cacheKey);
    }

    public static void clearCache() {
        evictHalf();
    }

    /**
     * Repeated calls keep the existing instances, so cached bitmaps and registered requests
     * survive.
     */
    public static void init(Context context) {
        if (null == cache) {
            cache = new BitmapCache(context);
        }

        if (null == registry) {
            registry = new ImageMap();
        }

    }

    // Evicts the largest bitmaps until about half of the cached bytes are freed.
    public static void evictHalf() {
        // Works on a snapshot so that removing entries does not disturb the iteration.
        Set<Map.Entry<String, Bitmap>> set = cache.lru.snapshot().entrySet();
        Iterator<Map.Entry<String, Bitmap>> elements = set.iterator();
        int totalSize = 0;
        ArrayList<Map.Entry<String, Bitmap>> entries = new ArrayList<>(set.size());
        while (elements.hasNext()) {
            Map.Entry<String, Bitmap> entry = elements.next();
            totalSize += entry.getValue().getByteCount();
            entries.add(entry);
        }

        // The target is half the total. Example: bitmaps of 6, 3 and 1 MB total 10, so the target
        // is 5; sorting largest first means removing the 6 MB bitmap alone ends the loop.
        totalSize >>= 1;
        Collections.sort(entries, new Comparator<Map.Entry<String, Bitmap>>() {
            @Override
            public int compare(Map.Entry<String, Bitmap> lhs, Map.Entry<String, Bitmap> rhs) {
                return rhs.getValue().getByteCount() - lhs.getValue().getByteCount();
            }
        });
        int byteCount = 0;
        Iterator<Map.Entry<String, Bitmap>> iterator = entries.iterator();

        while (iterator.hasNext() && byteCount < totalSize) {
            Map.Entry<String, Bitmap> entry = iterator.next();
            byteCount += entry.getValue().getByteCount();
            cache.lru.remove(entry.getKey());
        }
    }

    /**
     * Returns null, after logging, when no cache name was set.
     */
    public final File getCacheFile(File dir) {
        File file = null;
        if (!TextUtils.isEmpty(this.cacheName)) {
            file = new File(dir, this.cacheName);
        } else {
            Log.e("Image", "Image has no cache name");
        }

        return file;
    }

    public final void setBitmap(Bitmap bitmap, long time) {
        if (null != bitmap) {
            cache.lru.put(this.key, bitmap);
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    public final String getUrl() {
        return this.key;
    }

    /**
     * Whether the image is a PNG: its address names the png type (http://cdn/thumbnail/png/...)
     * or the file ends in .png.
     */
    public boolean isPng() {
        return key.contains("/png/") || key.toLowerCase().endsWith(".png");
    }

    public final Bitmap getBitmap() {
        return cache.lru.get(this.key);
    }

    public final boolean hasBitmap() {
        return null != cache.lru.get(this.key);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both use the address alone, and a request with a null address
        // equals nothing.
        return null != o && o instanceof ImageRequest ? (null == this.key ? false : this.key.equals(((ImageRequest) o).key)) : false;
    }

    public ImageProcessor getTransformer() {
        return this.processor;
    }

    public String getCacheName() {
        return this.cacheName;
    }

    @Override
    public int hashCode() {
        return null == this.key ? 0 : this.key.hashCode();
    }

    private static class ImageMap {
        public Map<String, ImageRequest> map = new HashMap<>();

        /**
         * Synchronized so that concurrent calls for one key get the same request. An empty key
         * returns null and registers nothing.
         */
        public ImageRequest getOrCreate(String url, String cacheKey) {
            synchronized (this) {
                ImageRequest request;
                if (TextUtils.isEmpty(cacheKey)) {
                    request = null;
                } else {
                    request = this.map.get(cacheKey);
                    if (request == null) {
                        request = new ImageRequest(url, cacheKey);
                        this.map.put(cacheKey, request);
                    }

                }
                return request;
            }
        }
    }

    public interface ImageProcessor {
        Bitmap transform(Bitmap bitmap);
    }

    private static class BitmapCache {
        private LruCache<String, Bitmap> lru;

        private BitmapCache(Context context) {
            // The limit is 30 percent of the maximum heap in bytes, matching sizeOf, which counts
            // each bitmap's byte count; a 256 MB heap, for example, gives about 77 MB.
            int maxSize = Math.round(0.3F * Runtime.getRuntime().maxMemory());
            this.lru = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                }
            };
        }
    }
}
