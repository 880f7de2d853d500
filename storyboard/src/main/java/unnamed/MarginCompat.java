/*
 * Static helpers that read and write the start and end margins of a ViewGroup.MarginLayoutParams
 * by passing each call straight to the params object's own getter or setter.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class MarginCompat {

	public static int getMarginEnd(ViewGroup.MarginLayoutParams margins) {
		return margins.getMarginEnd();
	}

	public static int getMarginStart(ViewGroup.MarginLayoutParams margins) {
		return margins.getMarginStart();
	}

	public static void setMarginEnd(ViewGroup.MarginLayoutParams margins, int marginEnd) {
		margins.setMarginEnd(marginEnd);
	}

	public static void setMarginStart(ViewGroup.MarginLayoutParams margins, int marginStart) {
		margins.setMarginStart(marginStart);
	}
}
