/*
 * Lazily creates one process-wide bitmap cache keyed by string and measured in bytes. getInstance
 * locks the class while creating and initializing it, and put and get lock the instance around
 * each cache call.
 */
package cn.com.milania.magnitycx.sdk;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class LruCacheManager {
    private static final int CACHE_SIZE = 10 * 1024 * 1024;

    private static LruCacheManager instance_ = null;
    private LruCache<String, Bitmap> memCache_ = null;

    private LruCacheManager() {

    }

    public static synchronized LruCacheManager getInstance() {
        if (instance_ == null) {
            instance_ = new LruCacheManager();
            instance_.init();
        }
        return instance_;
    }

    private void init() {
        int maxMemory = (int)Runtime.getRuntime().maxMemory();
        int cacheSize = CACHE_SIZE;

        // Capacity is the smaller of 10 MiB and one eighth of the heap limit: a 64 MiB limit gives
        // 8 MiB.
        if (CACHE_SIZE > (maxMemory / 8)) {
            cacheSize = maxMemory / 8;
        }
        memCache_ = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry counts its bitmap's bytes, matching the byte-based capacity;
                // getByteCount exists only from API 12, so older levels multiply row bytes by
                // height.
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    /**
     * Returns the bitmap previously stored under the key, or null.
     */
    public synchronized Bitmap put(String key, Bitmap value) {
        return memCache_.put(key, value);
    }

    public synchronized Bitmap get(String key) {
        return memCache_.get(key);
    }
}
