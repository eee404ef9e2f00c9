package com.ralvirix.latexview.latex;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of rendered formula bitmaps, keyed by formula source plus text size. It holds at
 * most an eighth of the VM's memory, counted in bytes.
 */
public class BitmapCacheUtil {
    private static BitmapCacheUtil instance;
    private final LruCache<String, Bitmap> memoryCache;

    private BitmapCacheUtil() {
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        memoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized BitmapCacheUtil getInstance() {
        if (instance == null) {
            instance = new BitmapCacheUtil();
        }
        return instance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /** A null bitmap (a failed render) is not stored. */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }
}
