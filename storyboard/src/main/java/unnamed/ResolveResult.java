/*
 * A Parcelable Result that carries a status code, a result code and an optional Intent. getStatus
 * looks only at the result code, while writeToParcel writes all three fields under ids 1 to 3
 * inside a safe-parcel header.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResolveResult extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<ResolveResult> CREATOR = new ResultCreator();
    /**
     * Stored and written to the parcel, but it plays no part in getStatus.
     */
    public final int statusCode;
    public int resultCode;
    public Intent data;

    public ResolveResult(int statusCode, int resultCode, Intent data) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final Status getStatus() {
        // A resultCode of 0 maps to success, and any other value maps to canceled.
        return this.resultCode == 0 ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The begin and finish calls bracket the fields so the object's length is recorded;
        // finishObjectHeader has to run after the last write.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, statusCode);
        SafeParcelWriter.writeInt(parcel, 2, resultCode);
        // With false as the last argument, a null data is left out rather than written as a null
        // entry.
        SafeParcelWriter.writeParcelable(parcel, 3, data, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
