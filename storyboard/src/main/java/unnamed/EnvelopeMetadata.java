/*
 * A Parcelable wrapper around a Bundle. writeToParcel writes only the Bundle, and CREATOR reads it
 * back into a new instance, so the Bundle's contents are all that crosses the parcel.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The metadata that travels with a ParcelableEnvelope's payload, kept as a Bundle.
 */
public final class EnvelopeMetadata implements Parcelable {
    public static final Parcelable.Creator<EnvelopeMetadata> CREATOR = new Parcelable.Creator<EnvelopeMetadata>() {
        @Override
        public EnvelopeMetadata createFromParcel(Parcel in) {
            // Reads with this class's loader so that Parcelable values inside the Bundle can be
            // resolved. The read must mirror the single writeBundle in writeToParcel.
            return new EnvelopeMetadata(in.readBundle(EnvelopeMetadata.class.getClassLoader()));
        }

        @Override
        public EnvelopeMetadata[] newArray(int size) {
            return new EnvelopeMetadata[size];
        }
    };

    public final Bundle values;

    public EnvelopeMetadata(Bundle values) {
        this.values = values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(values);
    }
}
