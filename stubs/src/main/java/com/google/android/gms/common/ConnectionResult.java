// Stand-in for play-services-basement's com.google.android.gms.common.ConnectionResult (the outcome of connecting
// to a Play services API), a Parcelable.
package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

/** An error code of a connection attempt; 0 is success. */
public final class ConnectionResult implements Parcelable {
    public static final Parcelable.Creator<ConnectionResult> CREATOR = new Parcelable.Creator<ConnectionResult>() {
        @Override
        public ConnectionResult createFromParcel(Parcel in) {
            return new ConnectionResult(in.readInt());
        }

        @Override
        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the bare code; Play services' ConnectionResult writes a safe-parcel object with
        // code, resolution and message.
        dest.writeInt(errorCode);
    }
}
