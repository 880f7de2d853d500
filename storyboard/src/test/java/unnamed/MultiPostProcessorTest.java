package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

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

        Widen(String name, List<Integer> seen) {
            this.name = name;
            this.key = new SimpleCacheKey(name);
            this.seen = seen;
        }

        @Override
        public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory factory) {
            seen.add(source.getWidth());
            return CloseableReference.of(Bitmap.createBitmap(source.getWidth() + 1, 1, Bitmap.Config.ARGB_8888), Bitmap::recycle);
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

        assertNull(MultiPostProcessor.combine(List.of()));
        assertSame(a, MultiPostProcessor.combine(List.of(a)));

        Postprocessor both = MultiPostProcessor.combine(List.of(a, b));
        assertEquals("MultiPostProcessor (A,B)", both.getName());
        assertEquals(new MultiCacheKey(List.of(b.key, a.key)), both.getPostprocessorCacheKey());
    }

    @Test
    public void processesTheBitmapThroughEachInTurn() {
        List<Integer> seen = new ArrayList<>();
        Bitmap source = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        Postprocessor chain = MultiPostProcessor.combine(List.of(new Widen("A", seen), new Widen("B", seen), new Widen("C", seen)));

        CloseableReference<Bitmap> result = chain.process(source, null);

        assertEquals(List.of(10, 11, 12), seen);
        assertEquals(13, result.get().getWidth());
        assertFalse(source.isRecycled());
    }
}
