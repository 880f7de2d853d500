package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

/**
 * Parcelable result carrying a status code, an activity result code and the returned intent.
 */
public final class ResolveResult extends AbstractSafeResult implements fo0 {
    public static final Parcelable.Creator<ResolveResult> CREATOR = new ResultCreator();
    public final int statusCode;
    public int resultCode;
    public Intent data;

    public ResolveResult(int statusCode, int resultCode, Intent data) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final Status e() {
        // A resultCode of 0 maps to Status.f, and any other value maps to Status.j.
        return this.resultCode == 0 ? Status.f : Status.j;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int code = statusCode;
        int header = ParcelWriter.beginObjectHeader(parcel);
        // Field ids 1 to 3 must match the ids that CREATOR reads back.
        ParcelWriter.writeInt(parcel, 1, code);
        ParcelWriter.writeInt(parcel, 2, resultCode);
        ParcelWriter.writeParcelable(parcel, 3, data, flags, false);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
