package unnamed;

import com.facebook.common.references.CloseableReference;

/**
 * Wraps a cache and reports puts, hits and misses to the listener. Remove and the matching queries
 * pass through unreported.
 */
public class InstrumentedCache implements MemoryCache {
    public final MemoryCache delegate;
    public final CacheListener listener;

    public InstrumentedCache(MemoryCache lruCache, CacheListener listener) {
        this.delegate = lruCache;
        this.listener = listener;
    }

    @Override
    public void remove(Object key) {
        this.delegate.remove(key);
    }

    @Override
    public CloseableReference put(Object key, CloseableReference value) {
        // The put is reported before delegating, so it is reported even if the delegate throws.
        this.listener.onPut(key);
        return this.delegate.put(key, value);
    }

    @Override
    public int countMatching(CacheFilter filter) {
        return this.delegate.countMatching(filter);
    }

    @Override
    public boolean containsMatching(CacheFilter filter) {
        return this.delegate.containsMatching(filter);
    }

    @Override
    public CloseableReference get(Object key) {
        CloseableReference result = this.delegate.get(key);
        // A null from the delegate counts as a miss.
        if(result == null) {
            this.listener.onMiss(key);
        } else {
            this.listener.onHit(key);
        }

        return result;
    }
}
