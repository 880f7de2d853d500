/*
 * Configures Glide's LRU disk cache to live inside the app's cache directory, with a caller-chosen
 * subdirectory name and byte limit.
 */
package unnamed;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;

import java.io.File;

public final class ImageDiskCacheFactory extends DiskLruCacheFactory {

    public ImageDiskCacheFactory(Context context) {
        // 250 MB, placed under a subdirectory of the app cache directory.
        this(context, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR, DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE);
    }

    public ImageDiskCacheFactory(final Context context, final String cacheName, long maxSize) {
        super(new CacheDirectoryGetter() {

            @Override
            public File getCacheDirectory() {
                // The directory is worked out only when Glide asks for it. A null cache dir yields
                // null, and a null cacheName puts the cache directly in the cache dir rather than
                // in a subdirectory.
                File cacheDirectory = context.getCacheDir();
                if (cacheDirectory == null) {
                    return null;
                }
                if (cacheName != null) {
                    return new File(cacheDirectory, cacheName);
                }
                return cacheDirectory;
            }
        }, maxSize);
    }
}
