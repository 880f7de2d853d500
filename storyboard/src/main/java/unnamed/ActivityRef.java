/*
 * Wraps one activity, which may be null, and tells which fragment API applies to it.
 */
package unnamed;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

/**
 * An activity seen by the fragment library it supports: a FragmentActivity has AndroidX fragments, and every
 * activity has platform ones.
 */
public final class ActivityRef {
    public final Activity activity;

    public ActivityRef(Activity activity) {
        this.activity = activity;
    }

    public boolean hasFragment() {
        return activity instanceof FragmentActivity;
    }

    /**
     * The cast is unchecked, so call this only after hasFragment returns true, or a
     * ClassCastException follows.
     */
    public FragmentActivity getFragment() {
        return (FragmentActivity) activity;
    }

    public boolean hasActivity() {
        return activity != null;
    }

    public Activity getActivity() {
        return activity;
    }
}
