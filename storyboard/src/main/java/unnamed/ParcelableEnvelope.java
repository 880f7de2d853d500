package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Parcelable envelope holding a version code, a payload and its metadata.
 */
public final class ParcelableEnvelope extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableEnvelope> CREATOR = new ParcelableEnvelopeCreator();
    public final int versionCode;

    public final ConnectionResult payload;
    public final EnvelopeMetadata metadata;

    public ParcelableEnvelope(int versionCode, ConnectionResult data, EnvelopeMetadata metadata) {
        this.versionCode = versionCode;
        this.payload = data;
        this.metadata = metadata;
    }

    public final ConnectionResult getPayload() {
        return payload;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The values are written under field ids 1, 2 and 3 between beginObjectHeader and finishObjectHeader,
        // which receives the position beginObjectHeader returned. Changing an id changes the written
        // format.
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        // A null payload or metadata is passed through with the last argument false.
        SafeParcelWriter.writeParcelable(dest, 2, payload, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, metadata, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }

    public final EnvelopeMetadata getMetadata() {
        return metadata;
    }
}
