// Stand-in for play-services-basement's com.google.android.gms.dynamic.ObjectWrapper.
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;

/** Wraps an object for a binder interface; the wrapper is a local binder. */
public final class ObjectWrapper<T> extends Binder implements IObjectWrapper {
    private final T wrapped;

    private ObjectWrapper(T wrapped) {
        this.wrapped = wrapped;
    }

    public static <T> IObjectWrapper wrap(T object) {
        return new ObjectWrapper<>(object);
    }

    /** The wrapped object, for the receiving side. */
    public static <T> T unwrap(IObjectWrapper wrapper) {
        // Only casts; Play services also reads other wrapper classes' single field reflectively.
        return ((ObjectWrapper<T>) wrapper.asBinder()).wrapped;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
