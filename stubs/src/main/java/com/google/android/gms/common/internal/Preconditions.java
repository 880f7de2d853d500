// Stand-in for play-services-basement's com.google.android.gms.common.internal.Preconditions (argument checks).
package com.google.android.gms.common.internal;

import android.os.Looper;

/** Argument and thread checks of the Play services fragments. */
public final class Preconditions {

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /** Returns the reference, or throws NullPointerException with the message when it is null. */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /** Throws IllegalStateException with the message unless called on the main thread. */
    public static void checkMainThread(String errorMessage) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(errorMessage);
        }
    }

    private Preconditions() {
    }
}
