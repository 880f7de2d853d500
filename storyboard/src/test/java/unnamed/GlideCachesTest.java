/*
 * Exercises image-cache pieces built on Glide's interfaces: a memory LRU cache that trims on
 * platform memory callbacks, a disk cache factory rooted in the app cache directory, a
 * pass-through transcoder, and a URL-based cache key. Each test builds its object directly and
 * checks what can be observed from outside, with Robolectric supplying the Android Context the
 * disk cache needs. The memory test sees evictions only through a removal listener. The disk test
 * polls, because the evicted file may be deleted after put returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.signature.ObjectKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideCachesTest {

    /** The LRU cache evicts the eldest entry past its size, reports it, and trims by memory level. */
    @Test
    public void memoryCacheEvictsAndTrims() {
        // Capacity 4 is measured by the cache's own size rule; with five puts, exactly one
        // eviction follows, and the assertions below show it is the first key.
        MemoryTrimmingLruCache cache = new MemoryTrimmingLruCache(4);
        List<Resource> removed = new ArrayList<>();
        // The listener collects every resource the cache drops, whether by eviction or by
        // trimming, so its size counts all removals.
        cache.setResourceRemovedListener(removed::add);
        Resource first = new SimpleResource<>("0");
        cache.put(new ObjectKey(0), first);
        for (int i = 1; i < 5; i++) {
            cache.put(new ObjectKey(i), new SimpleResource<>(String.valueOf(i)));
        }
        // Keys 0 to 4 go in in that order, so after the fifth put the eldest, key 0, is the one
        // reported.
        assertEquals(List.of(first), removed);
        // remove on the evicted key gives null, so the eviction dropped the entry and did not only
        // report it.
        assertNull(cache.remove(new ObjectKey(0)));

        // Four entries remain and UI_HIDDEN halves them to 2, while BACKGROUND below empties the
        // cache; each trimmed entry also reaches the listener, so removals total 1 + 2 + 2 = 5.
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(2, cache.getCurrentSize());
        cache.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(0, cache.getCurrentSize());
        assertEquals(5, removed.size());
    }

    /** The disk cache lives under the app cache directory, keeps what is written and evicts past its size. */
    @Test
    public void diskCacheStoresAndEvicts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The factory gets the directory name and a size of 10, so two 8-byte files cannot both
        // stay.
        DiskCache cache = new ImageDiskCacheFactory(context, "images", 10).build();
        UrlKey first = new UrlKey("https://example.com/1.png");
        cache.put(first, file -> write(file, 8));
        File stored = cache.get(first);
        // The stored file's parent shows that the factory resolves the name against
        // Context.getCacheDir().
        assertEquals(new File(context.getCacheDir(), "images"), stored.getParentFile());
        assertEquals(8, stored.length());

        cache.put(new UrlKey("https://example.com/2.png"), file -> write(file, 8));
        // Waits up to 5 seconds, in 20 ms steps, for the first file to disappear, since it may be
        // deleted after put returns; the get calls below then check the index as well as the file.
        long deadline = System.currentTimeMillis() + 5000;
        while (stored.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNull(cache.get(first));
        assertNotNull(cache.get(new UrlKey("https://example.com/2.png")));
    }

    /**
     * Writer passed to DiskCache.put: fills the file with the given number of zero bytes, returns
     * true on success and false on IOException.
     */
    private static boolean write(File file, int bytes) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The no-op transcoder hands back the very same resource, checked by identity; a null options
     * argument is accepted.
     */
    @Test
    public void noOpTransformationReturnsItsInput() {
        Resource resource = new SimpleResource<>("x");
        assertSame(resource, NoOpTranscoder.getInstance().transcode(resource, null));
    }

    /** The key is the URL text whatever it was built from; the safe URL escapes all but Glide's set. */
    @Test
    public void urlKeyBuildsCacheKeyAndSafeUrl() throws Exception {
        // The text holds a space, a non-ASCII letter and the characters ? & = @, so the encoding
        // check below covers each kind.
        UrlKey key = new UrlKey("https://example.com/a b/ü?q=1&r=@");
        // A key built from a java.net.URL equals one built from the same text, so equality rests
        // on the URL text.
        assertEquals(key, new UrlKey(new java.net.URL("https://example.com/a b/ü?q=1&r=@")));
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        // The disk-cache key bytes are the raw, unencoded URL text in UTF-8, shown by matching its
        // SHA-256 against a direct digest.
        key.updateDiskCacheKey(digest);
        assertTrue(java.util.Arrays.equals(java.security.MessageDigest.getInstance("SHA-256")
                .digest("https://example.com/a b/ü?q=1&r=@".getBytes("UTF-8")), digest.digest()));
        // Only the space and the two UTF-8 bytes of the letter are percent-escaped; ?, &, = and @
        // stay as written.
        assertEquals("https://example.com/a%20b/%C3%BC?q=1&r=@", key.getEncodedUrlString());
        assertEquals("example.com", key.getEncodedUrl().getHost());
    }
}
