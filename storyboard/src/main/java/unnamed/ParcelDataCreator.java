/*
 * Rebuilds a ParcelData from a SafeParcel-encoded Parcel by reading field headers until the
 * object's end: IDs 1 and 2 are ints, ID 3 is a Bundle, and any other ID is skipped. Fields absent
 * from the parcel keep their defaults of 0, 0 and null. The end check afterwards enforces that
 * reading stopped exactly at the object boundary.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ParcelDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int secondValue = 0;
        Bundle bundle = null;
        int firstValue = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Fields may appear in any order; a repeated ID overwrites the earlier value.
            if (fieldId == 1) {
                firstValue = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                secondValue = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                bundle = SafeParcelReader.createBundle(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ParcelData(firstValue, secondValue, bundle);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ParcelData[i];
    }
}
