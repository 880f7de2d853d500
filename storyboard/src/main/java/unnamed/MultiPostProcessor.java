package unnamed;

import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.MultiCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.Postprocessor;

import java.util.LinkedList;
import java.util.List;

/**
 * A post-processor that doesn't do anything itself, but instead sequentially chains through
 * the provided child processors.
 */
public class MultiPostProcessor implements Postprocessor {

  public final List mProcessors;

  /**
   * @param processors post processors in the order you want them sequentially processed.
   */
  public MultiPostProcessor(List processors) {
    // Copies the list, so later changes to the caller's list do not affect the chain.
    mProcessors = new LinkedList<>(processors);
  }

  /**
   * Returns a post processor that will pass the bitmap through the provided processors sequentially.
   *
   * @param processors ordered list of processors to run the bitmap through.
   * @return the post processor.
   */
  public static Postprocessor combine(List processors) {
    // An empty list gives null, meaning there is no postprocessor. A single processor is returned
    // unwrapped.
    final int size = processors.size();
    if (size == 0) {
      return null;
    } else if (size == 1) {
      return (Postprocessor) processors.get(0);
    } else {
      return new MultiPostProcessor(processors);
    }
  }

  @Override
  public CloseableReference process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
    // Each processor reads the previous processor's output. The first one reads sourceBitmap,
    // which this method never closes.
    CloseableReference currentBitmap = null;
    try {
      CloseableReference previousBitmap = null;
      for (final Postprocessor processor : (List<Postprocessor>) mProcessors) {
        final Bitmap src = previousBitmap != null ? (Bitmap) previousBitmap.get() : sourceBitmap;
        currentBitmap = processor.process(src, bitmapFactory);

        // Once the processor has done its work, we no longer need the source bitmap
        CloseableReference.closeSafely(previousBitmap);
        previousBitmap = currentBitmap;
      }
      // The finally block closes currentBitmap, so the result returned must be a separate
      // reference taken before that close.
      return currentBitmap.clone();
    } finally {
      CloseableReference.closeSafely(currentBitmap);
    }
  }

  @Override
  public CacheKey getPostprocessorCacheKey() {
    final LinkedList cacheKeys = new LinkedList<>();
    for (final Postprocessor processor : (List<Postprocessor>) mProcessors) {
      // push adds to the front, so the keys end up in reverse processor order.
      cacheKeys.push(processor.getPostprocessorCacheKey());
    }
    return new MultiCacheKey(cacheKeys);
  }

  @Override
  public String getName() {
    final StringBuilder nameAccumulator = new StringBuilder();
    for (final Postprocessor processor : (List<Postprocessor>) mProcessors) {
      if (nameAccumulator.length() > 0) {
        nameAccumulator.append(",");
      }
      nameAccumulator.append(processor.getName());
    }
    // For processors A and B, the name is "MultiPostProcessor (A,B)".
    nameAccumulator.insert(0, "MultiPostProcessor (");
    nameAccumulator.append(")");
    return nameAccumulator.toString();
  }
}
