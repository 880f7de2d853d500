/*
 * Reads, tests for and writes a string tag attached to a view.
 */
package unnamed;

import android.view.View;

/**
 * Tags that the app gives to views (service 16), which name the views in events.
 */
public interface Tracker {
    String getTag(View view);

    boolean hasTag(View view);

    void setTag(View view, String tag);
}
