/*
 * Keeps one process-wide cache of drawables keyed by resource id, loading from the Context's
 * resources on a miss. init must run first, since getInstance returns null until then. A later
 * init replaces the instance with a new, empty cache. Lookups and clears both synchronize on
 * cacheLock.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * 缓存drawable
 * 
 */
public class DrawableCache {
    private static DrawableCache instance;
    private Object cacheLock = new Object();
    // 缓存
    private LruCache<Integer, Drawable> drawableCache;
    // 缓存大小(8M)
    private final int cacheSize = 1024 * 1024 * 8;
    // context
    private Context context;

    private DrawableCache(Context context) {
        this.context = context;
        // Entries are weighed in bytes, so the 8 MB bound counts bitmap pixel memory; each
        // drawable that is not a bitmap counts as 1024.
        drawableCache = new LruCache<Integer, Drawable>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Drawable value) {
                // 返回每个bitmap的内存大小
                if (value instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) value).getBitmap();
                    if (b != null) {
                        // For example, a 100x100 ARGB_8888 bitmap counts as 100 * 100 * 4 = 40000
                        // bytes.
                        return b.getByteCount();
                    }
                }
                // 如果不是Bitmap，给一个默认的1K
                return 1024;
            }
        };
    }

    public static DrawableCache getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new DrawableCache(context);
    }

    /**
     * On a miss, it loads the drawable and stores it, so later calls with the same id return the
     * same Drawable instance. If loading throws OutOfMemoryError, a collection is requested and d
     * stays null.
     */
    public Drawable getDrawable(int id) {
        synchronized (cacheLock) {
            Drawable d = drawableCache.get(id);
            if (d == null) {
                try {
                    d = context.getResources().getDrawable(id);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    Runtime.getRuntime().gc();
                    e.printStackTrace();
                }
                drawableCache.put(id, d);
            }
            return d;
        }
    }

    /**
     * 清除缓存
     */
    public void clear() {
        synchronized (cacheLock) {
            drawableCache.evictAll();
        }
    }
}
