// Stand-in for play-services-basement's com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

/** Base of the Parcelables that SafeParcelWriter writes field by field. */
public abstract class AbstractSafeParcelable implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
