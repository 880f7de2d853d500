package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields are read until the end offset returned by this header check.
        int end = ParcelReader.validateObjectHeader(parcel);
        int secondValue = 0;
        Bundle bundle = null;
        int firstValue = 0;
        // Ids 1 and 2 are ints and 3 is a bundle. Unknown ids are skipped, and missing fields keep
        // 0 or null.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                firstValue = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                secondValue = ParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                ParcelReader.skipField(parcel, header);
            } else {
                bundle = ParcelReader.readBundle(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ParcelData(firstValue, secondValue, bundle);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ParcelData[i];
    }
}
