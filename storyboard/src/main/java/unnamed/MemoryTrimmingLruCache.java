package unnamed;

public class MemoryTrimmingLruCache extends BaseLruCache implements MemoryTrimmingCache {
    public EvictionListener listener;
    public MemoryTrimmingLruCache(final long maxHeapMemory) {
        super(maxHeapMemory);
    }

    @Override
    public void trimToLevel(final int level) {
        // BACKGROUND and higher levels drop every entry. UI_HIDDEN and RUNNING_CRITICAL halve the
        // cache. Other running levels leave it untouched.
        if(level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            evictAll();
        } else if(level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            trimToSize(size() / 2);
        }
    }

    /**
     * Returns the value previously stored under key, not newValue, and replaces it.
     */
    @Override
    public CachedValue getOrPut(final DigestWritable key, final CachedValue newValue) {
        return (CachedValue) super.put(key, newValue);
    }

    @Override
    public void setListener(final MemoryTrimmingCache.EvictionListener listener) {
        this.listener = listener;
    }

    @Override
    public CachedValue removeRecord(final DigestWritable key) {
        return (CachedValue) super.remove(key);
    }

    @Override
    public int sizeOf(Object obj) {
        return sizeOfEntry((CachedValue) obj);
    }

    @Override
    public void entryRemoved(final Object evictedKey, final Object evictedValue) {
        notifyEntryEvicted((DigestWritable) evictedKey, (CachedValue) evictedValue);
    }

    /**
     * Null values fall back to the base class sizing.
     */
    public int sizeOfEntry(final CachedValue value) {
        return value == null ? super.sizeOf(value) : value.getSize();
    }

    /**
     * Reads the field once, so a concurrent setListener cannot null it between check and call.
     * Null evictions are not reported.
     */
    public void notifyEntryEvicted(final DigestWritable key, final CachedValue evicted) {
        final MemoryTrimmingCache.EvictionListener localListener = listener;
        if (localListener != null && evicted != null) {
            localListener.onEntryEvicted(evicted);
        }
    }
}
