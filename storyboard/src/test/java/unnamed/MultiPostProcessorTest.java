/*
 * Tests combining postprocessors, covering none, one and several, and running a bitmap through a
 * chain of them. Widen records each input width in a list shared by every instance and wraps each
 * bitmap it makes in a reference whose release recycles it. The order of the recorded widths then
 * shows the order of the steps. Each bitmap's recycled flag shows which intermediate results the
 * chain released and which one the caller still holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.MultiCacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.Postprocessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiPostProcessorTest {

    /** Widens the bitmap by one pixel and keeps the width of each bitmap it read. */
    private static final class Widen implements Postprocessor {
        final String name;
        final CacheKey key;
        final List<Integer> seen;
        /**
         * Every bitmap this instance made, kept so tests can check whether the chain recycled it.
         */
        final List<Bitmap> made = new ArrayList<>();

        Widen(String name, List<Integer> seen) {
            this.name = name;
            this.key = new SimpleCacheKey(name);
            this.seen = seen;
        }

        @Override
        public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory factory) {
            seen.add(source.getWidth());
            made.add(Bitmap.createBitmap(source.getWidth() + 1, 1, Bitmap.Config.ARGB_8888));
            // The reference's releaser recycles the bitmap, so isRecycled shows whether the
            // reference was closed.
            return CloseableReference.of(made.get(made.size() - 1), Bitmap::recycle);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public CacheKey getPostprocessorCacheKey() {
            return key;
        }
    }

    @Test
    public void combinesNoneOneOrSeveral() {
        List<Integer> seen = new ArrayList<>();
        Widen a = new Widen("A", seen);
        Widen b = new Widen("B", seen);

        // An empty list gives null, and a single postprocessor is returned as it is, with no
        // wrapper.
        assertNull(MultiPostProcessor.combine(List.of()));
        assertSame(a, MultiPostProcessor.combine(List.of(a)));

        Postprocessor both = MultiPostProcessor.combine(List.of(a, b));
        assertEquals("MultiPostProcessor (A,B)", both.getName());
        // The name keeps the given order, A then B, but the combined cache key lists B's key
        // before A's.
        assertEquals(new MultiCacheKey(List.of(b.key, a.key)), both.getPostprocessorCacheKey());
    }

    @Test
    public void processesTheBitmapThroughEachInTurn() {
        List<Integer> seen = new ArrayList<>();
        Bitmap source = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        Widen a = new Widen("A", seen);
        Widen c = new Widen("C", seen);
        Postprocessor chain = MultiPostProcessor.combine(List.of(a, new Widen("B", seen), c));

        // The factory is null because Widen never uses it.
        CloseableReference<Bitmap> result = chain.process(source, null);

        // Each step reads the previous step's output, widths 10, 11 and 12, so the final bitmap is
        // 13 wide.
        assertEquals(List.of(10, 11, 12), seen);
        assertEquals(13, result.get().getWidth());
        // The caller's source is never recycled, A's intermediate bitmap is released by the chain,
        // and the last bitmap stays alive until the caller closes the result.
        assertFalse(source.isRecycled());
        assertTrue(a.made.get(0).isRecycled());
        result.close();
        assertTrue(c.made.get(0).isRecycled());
    }
}
