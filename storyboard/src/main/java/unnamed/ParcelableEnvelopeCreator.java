/*
 * createFromParcel reads a safe-parcel object. validateObjectHeader gives the end position, the id
 * in each field header chooses how the value is read, and ensureAtEnd checks that reading stopped
 * exactly at that end. Fields missing from the parcel keep their defaults, 0 and null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads back a ParcelableEnvelope: field 1 the version code, 2 the payload, 3 the metadata; unknown fields are skipped.
 */
public final class ParcelableEnvelopeCreator implements Parcelable.Creator<ParcelableEnvelope> {
    @Override
    public ParcelableEnvelope createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        ConnectionResult payload = null;
        EnvelopeMetadata metadata = null;
        // Fields may come in any order, and a repeated id overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    payload = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    metadata = SafeParcelReader.createParcelable(parcel, header, EnvelopeMetadata.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ParcelableEnvelope(versionCode, payload, metadata);
    }

    @Override
    public ParcelableEnvelope[] newArray(int size) {
        // Returns an array of nulls of the requested size.
        return new ParcelableEnvelope[size];
    }
}
