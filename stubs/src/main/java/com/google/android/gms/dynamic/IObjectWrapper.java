// Stand-in for play-services-basement's com.google.android.gms.dynamic.IObjectWrapper.
package com.google.android.gms.dynamic;

import android.os.IInterface;

/** An object handed over a binder interface. */
public interface IObjectWrapper extends IInterface {
}
