/*
 * A mutable pair of screen points plus a fixed tap flag; the two-argument constructor sets both
 * points to one spot and the flag to false.
 */
package unnamed;

import android.graphics.Point;

/**
 * One point of a gesture in screen coordinates: where the pointer was ({@code raw}) and, for a
 * tap, where it is taken to aim ({@code adjusted}: the point of the pointer's first contact, which a
 * tap on text keeps even when the finger rolled a few pixels before lifting).
 */
public class TouchPoint {
    public float rawX;
    public float rawY;
    public float adjustedX;
    public float adjustedY;
    /** The pointer stayed within the touch slop between down and up. */
    public final boolean likelyTap;

    public TouchPoint(float rawX, float rawY, float adjustedX, float adjustedY, boolean likelyTap) {
        this.rawX = rawX;
        this.rawY = rawY;
        this.adjustedX = adjustedX;
        this.adjustedY = adjustedY;
        this.likelyTap = likelyTap;
    }

    public TouchPoint(float x, float y) {
        this(x, y, x, y, false);
    }

    public float getRawX() {
        return rawX;
    }

    public float getRawY() {
        return rawY;
    }

    public float getAdjustedX() {
        return adjustedX;
    }

    public float getAdjustedY() {
        return adjustedY;
    }

    public boolean isLikelyTap() {
        return likelyTap;
    }

    /** The raw point, truncated to int. */
    public Point getPoint() {
        // Casting truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
        return new Point((int) rawX, (int) rawY);
    }

    /** Moves both points by (dx, dy), e.g. from a render surface's frame into the screen's. */
    public void offset(int dx, int dy) {
        // Shifts raw and adjusted together, so their distance apart stays the same; likelyTap is
        // final and unaffected.
        rawX += dx;
        rawY += dy;
        adjustedX += dx;
        adjustedY += dy;
    }

    @Override
    public String toString() {
        // Prints only the raw point.
        return "(" + rawX + ", " + rawY + ")";
    }
}
