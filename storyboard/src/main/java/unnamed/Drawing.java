/*
 * Draws snapshots into a scaled-down bitmap while hiding sensitive content. Only one Painter
 * exists at a time: createPainter fails while one is held, and release or recycle frees the slot.
 * A Painter's MaskingCanvas sends every text draw through replace, which hashes the text and swaps
 * a match for asterisks or for nothing. maskViews paints grey rectangles over the given areas, and
 * buildFrame compresses the bitmap to JPEG. The key lists must be set before views are drawn,
 * because replacement happens during drawing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws snapshots: one painter at a time draws the app's windows into a bitmap, replaces the texts
 * of masked views on its canvas and covers masked regions.
 */
public class Drawing {
    /**
     * Read and written under this object's lock by createPainter, recycle and released.
     */
    public Painter painter;

    /**
     * A painter for a screen of width x height, drawn at 1/scale size; mode 0 draws in 16-bit
     * colour, other modes in 32-bit. Throws IllegalStateException while another painter is in use.
     */
    public synchronized Painter createPainter(int width, int height, int mode, int scale, boolean asterisks, boolean pixelCopy) {
        if (painter != null) {
            throw new IllegalStateException("A painter is already in use");
        }
        // A scale below 1 counts as 1. Each side is divided by the factor and kept at least 1
        // pixel: 1080x2400 at scale 3 gives 360x800, and a width of 2 at scale 3 still gives 1.
        int factor = Math.max(1, scale);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width / factor), Math.max(1, height / factor),
                mode == 0 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        painter = new Painter(bitmap, factor, asterisks, pixelCopy);
        return painter;
    }

    /** Drops the painter in use and its bitmap, so a new one can be made. */
    public synchronized void recycle() {
        // Unlike release, this also recycles the bitmap, so the bitmap can no longer be drawn on
        // or compressed.
        if (painter != null) {
            painter.bitmap.recycle();
            painter = null;
        }
    }

    public final synchronized void released(Painter released) {
        // The slot is cleared only if the given painter still holds it, so releasing a painter
        // that has already been recycled or replaced leaves the current one in place.
        if (painter == released) {
            painter = null;
        }
    }

    /** Draws one snapshot. */
    public class Painter {
        public final Bitmap bitmap;
        public final MaskingCanvas canvas;
        public final int scale;
        public final boolean asterisks;
        public final boolean pixelCopy;
        /**
         * Hash keys of the texts to mask. contains compares them by content, because byte arrays
         * use identity equals.
         */
        public final List<byte[]> asteriskKeys = new ArrayList<>();
        public final List<byte[]> encryptedKeys = new ArrayList<>();
        public boolean showAsteriskViews = true;
        public boolean showEncryptedViews = true;
        public final Paint maskPaint = new Paint();
        /**
         * The counters reported by getDrawInfo. No method here resets them, so they cover the
         * painter's whole use.
         */
        public int drawnViews;
        public int maskedTexts;
        public int maskedRects;

        public Painter(Bitmap bitmap, int scale, boolean asterisks, boolean pixelCopy) {
            this.bitmap = bitmap;
            this.scale = scale;
            this.asterisks = asterisks;
            this.pixelCopy = pixelCopy;
            this.canvas = new MaskingCanvas(bitmap);
            // Scaling the canvas by 1/scale lets callers draw in full screen coordinates while the
            // bitmap holds the reduced image. With scale 2, a view at (100, 40) lands at (50, 20).
            this.canvas.scale(1f / scale, 1f / scale);
            maskPaint.setColor(Color.GRAY);
            maskPaint.setStyle(Paint.Style.FILL);
        }

        /** Draws the view with its top left at bounds' top left (screen coordinates). */
        public void drawView(View view, Rect bounds) {
            // save and restore undo the translate, so the next view starts from the canvas's base
            // transform.
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            view.draw(canvas);
            canvas.restore();
            drawnViews++;
        }

        /**
         * Texts whose key (ViewUtils.hashKey of the text) is in views are drawn as asterisks, or
         * not at all when showView is false.
         */
        public void setAsteriskViews(Map<byte[], Object> views, boolean showView) {
            asteriskKeys.clear();
            // Only the map's keys are kept. Each call replaces the previous set rather than adding
            // to it.
            asteriskKeys.addAll(views.keySet());
            showAsteriskViews = showView;
        }

        /** As setAsteriskViews, for texts that travel encrypted in the event instead. */
        public void setEncryptedViews(Map<byte[], Object> views, boolean showView) {
            encryptedKeys.clear();
            encryptedKeys.addAll(views.keySet());
            showEncryptedViews = showView;
        }

        /**
         * Covers each target (a Rect, a SensitiveView or a View, in screen coordinates); with clip,
         * only within clipWidth x clipHeight from the top left.
         */
        public void maskViews(Collection<?> targets, boolean clip, int clipHeight, int clipWidth) {
            for (Object target : targets) {
                // Rect and SensitiveView targets are copied into a new Rect, so the intersect
                // below leaves the caller's rectangle unchanged. Targets of any other type are
                // skipped.
                Rect rect = target instanceof Rect ? new Rect((Rect) target)
                        : target instanceof SensitiveView ? new Rect(((SensitiveView) target).getRect())
                        : target instanceof View ? ViewUtils.getBounds((View) target) : null;
                // With clip, intersect trims the rect to the clip area and skips a rect wholly
                // outside it. For example, (900, 0, 1200, 50) with a clip width of 1080 is drawn
                // as (900, 0, 1080, 50).
                if (rect == null || clip && !rect.intersect(0, 0, clipWidth, clipHeight)) {
                    continue;
                }
                canvas.drawRect(rect, maskPaint);
                maskedRects++;
            }
        }

        /** What was drawn: views, masked texts, masked rects, and the scale. */
        public Map<String, Object> getDrawInfo() {
            Map<String, Object> info = new HashMap<>();
            info.put("views", drawnViews);
            info.put("maskedTexts", maskedTexts);
            info.put("maskedRects", maskedRects);
            info.put("scale", scale);
            return info;
        }

        /** The snapshot as a JPEG of the given quality (0 to 100). */
        public BinaryPayload buildFrame(int quality) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            byte[] bytes = out.toByteArray();
            return new BinaryPayload(bytes, bytes.length);
        }

        /** Ends this painter's use; its bitmap stays readable. */
        public void release() {
            released(this);
        }

        /** The replacement for a text drawn on the canvas, or null to draw it as it is. */
        public String replace(CharSequence text) {
            // Empty texts are drawn as they are without hashing, and so is everything when no keys
            // are set.
            if (text == null || text.length() == 0 || asteriskKeys.isEmpty() && encryptedKeys.isEmpty()) {
                return null;
            }
            byte[] key = ViewUtils.hashKey(text.toString().toCharArray());
            boolean show;
            // A key in both lists follows the asterisk setting, because that list is checked
            // first.
            if (contains(asteriskKeys, key)) {
                show = showAsteriskViews;
            } else if (contains(encryptedKeys, key)) {
                show = showEncryptedViews;
            } else {
                return null;
            }
            // A text is counted whether it is replaced by asterisks or hidden.
            maskedTexts++;
            if (!show) {
                return "";
            }
            // One asterisk per char, so a 6-char text becomes 6 asterisks.
            char[] stars = new char[text.length()];
            Arrays.fill(stars, '*');
            return new String(stars);
        }

        public final boolean contains(List<byte[]> keys, byte[] key) {
            for (byte[] k : keys) {
                if (Arrays.equals(k, key)) {
                    return true;
                }
            }
            return false;
        }

        /** A canvas that draws masked texts replaced (a text matches when a whole run is the view's text). */
        public class MaskingCanvas extends Canvas {
            public MaskingCanvas(Bitmap bitmap) {
                super(bitmap);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                // Only the index..count slice is hashed. A text split over several calls therefore
                // matches only if a single slice is the whole masked text.
                String replaced = replace(new String(text, index, count));
                if (replaced == null) {
                    super.drawText(text, index, count, x, y, paint);
                } else {
                    super.drawText(replaced, x, y, paint);
                }
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                String replaced = replace(text);
                // The original text is drawn when replace returns null. An empty replacement still
                // reaches the canvas but draws nothing.
                super.drawText(replaced == null ? text : replaced, x, y, paint);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                String replaced = replace(text.substring(start, end));
                if (replaced == null) {
                    super.drawText(text, start, end, x, y, paint);
                } else {
                    super.drawText(replaced, x, y, paint);
                }
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                String replaced = replace(text.subSequence(start, end));
                if (replaced == null) {
                    super.drawText(text, start, end, x, y, paint);
                } else {
                    super.drawText(replaced, x, y, paint);
                }
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y,
                                    boolean isRtl, Paint paint) {
                String replaced = replace(new String(text, index, count));
                if (replaced == null) {
                    super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
                } else {
                    // The replacement goes through plain drawText, so the run's context range and
                    // isRtl are not passed on.
                    super.drawText(replaced, x, y, paint);
                }
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y,
                                    boolean isRtl, Paint paint) {
                String replaced = replace(text.subSequence(start, end));
                if (replaced == null) {
                    super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
                } else {
                    super.drawText(replaced, x, y, paint);
                }
            }
        }
    }
}
