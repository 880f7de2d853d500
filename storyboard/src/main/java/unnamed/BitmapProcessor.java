/*
 * Declares the operations a bitmap blur backend offers, from blurring and drawing to reporting
 * settings and teardown.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface BitmapProcessor {

  void drawTo(Canvas canvas, Bitmap destBitmap);

  Bitmap blur(Bitmap in, float scale);

  Bitmap.Config getConfig();

  boolean isRepeatable();

  void destroy();

  float getBlurRadius();
}
