package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable envelope holding a version code, a payload and its metadata.
 */
public final class ParcelableEnvelope extends BaseParcelable {
    public static final Parcelable.Creator<ParcelableEnvelope> CREATOR = new ParcelableEnvelopeCreator();
    public final int versionCode;

    public final ApiKey payload;
    public final EnvelopeMetadata metadata;

    public ParcelableEnvelope(int versionCode, ApiKey data, EnvelopeMetadata metadata) {
        this.versionCode = versionCode;
        this.payload = data;
        this.metadata = metadata;
    }

    public final ApiKey getPayload() {
        return payload;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The values are written under field ids 1, 2 and 3 between beginHeader and finishHeader,
        // which receives the position beginHeader returned. Changing an id changes the written
        // format.
        int w = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeInt(dest, 1, versionCode);
        // A null payload or metadata is passed through with the last argument false.
        ParcelWriter.writeParcelable(dest, 2, payload, flags, false);
        ParcelWriter.writeParcelable(dest, 3, metadata, flags, false);
        ParcelWriter.finishHeader(dest, w);
    }

    public final EnvelopeMetadata getMetadata() {
        return metadata;
    }
}
