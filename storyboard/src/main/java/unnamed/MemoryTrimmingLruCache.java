/*
 * Glide memory cache built on LruCache that sizes entries by each Resource's own size, empties or
 * halves itself on memory-trim signals, and reports evicted resources to a registered listener.
 */
package unnamed;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.bumptech.glide.util.LruCache;

public class MemoryTrimmingLruCache extends LruCache implements MemoryCache {
    public ResourceRemovedListener listener;
    public MemoryTrimmingLruCache(final long maxHeapMemory) {
        super(maxHeapMemory);
    }

    @Override
    public void trimMemory(final int level) {
        // Background level or higher clears everything; UI-hidden levels and running-critical
        // halve the current size, so 10 MB trims to 5 MB; running-low and running-moderate change
        // nothing.
        if(level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            clearMemory();
        } else if(level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            trimToSize(getCurrentSize() / 2);
        }
    }

    @Override
    public Resource put(final Key key, final Resource newValue) {
        return (Resource) super.put(key, newValue);
    }

    @Override
    public void setResourceRemovedListener(final MemoryCache.ResourceRemovedListener listener) {
        this.listener = listener;
    }

    @Override
    public Resource remove(final Key key) {
        return (Resource) super.remove(key);
    }

    @Override
    public int getSize(Object obj) {
        return sizeOfEntry((Resource) obj);
    }

    @Override
    public void onItemEvicted(final Object evictedKey, final Object evictedValue) {
        notifyEntryEvicted((Key) evictedKey, (Resource) evictedValue);
    }

    public int sizeOfEntry(final Resource value) {
        // A null value falls back to LruCache's default size.
        return value == null ? super.getSize(value) : value.getSize();
    }

    public void notifyEntryEvicted(final Key key, final Resource evicted) {
        // The listener field is read once so the null check and the call use the same reference;
        // null evictions are not reported.
        final MemoryCache.ResourceRemovedListener localListener = listener;
        if (localListener != null && evicted != null) {
            localListener.onResourceRemoved(evicted);
        }
    }
}
