/*
 * Rebuilds a ResolveResult from a SafeParcel stream. validateObjectHeader gives the offset where
 * the object ends, and each field header is then read and dispatched by its id until that offset.
 * A field that is absent keeps its default of 0, 0 or null, so a parcel that omits fields still
 * reads.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads back a ResolveResult: fields 1 and 2 are ints, 3 the intent; unknown fields are skipped.
 */
public final class ResultCreator implements Parcelable.Creator<ResolveResult> {
    @Override
    public ResolveResult createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int statusCode = 0;
        int resultCode = 0;
        Intent data = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    data = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                default:
                    // Skipping by the size in the header keeps the position aligned for the next
                    // field.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // The loop must stop exactly at the end offset; a field that overruns the object's length
        // makes this throw rather than leave the parcel misplaced.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ResolveResult(statusCode, resultCode, data);
    }

    @Override
    public ResolveResult[] newArray(int size) {
        return new ResolveResult[size];
    }
}
