/*
 * Forwards every memory cache call unchanged to the wrapped delegate and returns the delegate's
 * results. Reporting happens around the cache and get calls only.
 */
package unnamed;

import com.facebook.common.internal.Predicate;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.cache.MemoryCache;
import com.facebook.imagepipeline.cache.MemoryCacheTracker;

/**
 * Wraps a cache and reports puts, hits and misses to the listener. Probes, queries and
 * removals pass through unreported.
 */
public class InstrumentedCache implements MemoryCache {
    public final MemoryCache delegate;
    public final MemoryCacheTracker listener;

    /**
     * Neither argument is checked, so a null delegate or listener fails on the first call that
     * uses it.
     */
    public InstrumentedCache(MemoryCache lruCache, MemoryCacheTracker listener) {
        this.delegate = lruCache;
        this.listener = listener;
    }

    @Override
    public void probe(Object key) {
        this.delegate.probe(key);
    }

    @Override
    public CloseableReference cache(Object key, CloseableReference value) {
        // The put is reported before the delegate stores the value, so the listener sees it even
        // if the store fails.
        this.listener.onCachePut(key);
        return this.delegate.cache(key, value);
    }

    @Override
    public int removeAll(Predicate filter) {
        return this.delegate.removeAll(filter);
    }

    @Override
    public boolean contains(Predicate filter) {
        return this.delegate.contains(filter);
    }

    @Override
    public CloseableReference get(Object key) {
        CloseableReference result = this.delegate.get(key);
        // A null lookup result counts as a miss. The delegate's reference is returned as is, so
        // closing it remains the caller's duty.
        if(result == null) {
            this.listener.onCacheMiss(key);
        } else {
            this.listener.onCacheHit(key);
        }

        return result;
    }

    @Override
    public Object inspect(Object key) {
        // Peeks at the delegate without reporting a hit or a miss.
        return this.delegate.inspect(key);
    }

    @Override
    public boolean contains(Object key) {
        return this.delegate.contains(key);
    }

    @Override
    public int getCount() {
        return this.delegate.getCount();
    }

    @Override
    public int getSizeInBytes() {
        return this.delegate.getSizeInBytes();
    }

    @Override
    public void trim(MemoryTrimType trimType) {
        this.delegate.trim(trimType);
    }

    @Override
    public String getDebugData() {
        return this.delegate.getDebugData();
    }
}
