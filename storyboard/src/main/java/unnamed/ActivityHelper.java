/*
 * Base for helpers bound to a LifecycleHost that receive activity lifecycle callbacks. Subclasses
 * must handle activity results and may override the empty lifecycle and dump hooks. Static
 * factories resolve a host from an ActivityRef, preferring its fragment over its activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class ActivityHelper {
    public final LifecycleHost host;

    public ActivityHelper(LifecycleHost host) {
        this.host = host;
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Checks the fragment first, so a reference holding both resolves through FragmentUtils. A
     * reference holding neither throws IllegalArgumentException.
     */
    public static LifecycleHost getFragmentFor(ActivityRef activity) {
        if (activity.hasFragment()) {
            return FragmentUtils.forFragment(activity.getFragment());
        } else if (activity.hasActivity()) {
            return ActivityUtils.forActivity(activity.getActivity());
        } else {
            throw new IllegalArgumentException("Can't get fragment for unexpected activity.");
        }
    }

    public static LifecycleHost forActivity(Activity activity) {
        return getFragmentFor(new ActivityRef(activity));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    /**
     * Preconditions.checkNotNull throws when the host has no activity, so callers get either a
     * non-null activity or an exception.
     */
    public Activity getActivity() {
        Activity activity = host.getActivity();
        Preconditions.checkNotNull(activity);
        return activity;
    }
}
