/*
 * Checks that InstrumentedCache forwards caching to a MemoryCache and reports each put, hit and
 * miss to a MemoryCacheTracker. The delegate is a dynamic proxy backed by a HashMap. The tracker
 * records each event as text, so the order of events can be asserted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.cache.MemoryCache;
import com.facebook.imagepipeline.cache.MemoryCacheTracker;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstrumentedCacheTest {

    /** Puts, hits and misses reach the tracker; the delegate does the caching. */
    @Test
    public void reportsPutsHitsAndMisses() {
        Map<Object, Object> entries = new HashMap<>();
        // Proxy handler: a call named cache stores args[0] mapped to args[1], and every other
        // method, get included, looks up args[0].
        MemoryCache delegate = (MemoryCache) Proxy.newProxyInstance(MemoryCache.class.getClassLoader(),
                new Class[] {MemoryCache.class}, (proxy, method, args) -> method.getName().equals("cache")
                        ? entries.put(args[0], args[1]) : entries.get(args[0]));
        List<String> reports = new ArrayList<>();
        InstrumentedCache cache = new InstrumentedCache(delegate, new MemoryCacheTracker() {
            @Override public void onCacheHit(Object key) { reports.add("hit:" + key); }
            @Override public void onCacheMiss(Object key) { reports.add("miss:" + key); }
            @Override public void onCachePut(Object key) { reports.add("put:" + key); }
        });
        // A reference with an empty release action, enough to be stored and compared by identity.
        CloseableReference image = CloseableReference.of(() -> {});
        cache.cache("a", image);
        assertSame(image, cache.get("a"));
        // A key that was never cached returns null and is reported as a miss.
        assertNull(cache.get("b"));
        assertEquals(Arrays.asList("put:a", "hit:a", "miss:b"), reports);
    }
}
