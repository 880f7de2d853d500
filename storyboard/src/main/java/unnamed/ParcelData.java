/*
 * writeToParcel wraps the three fields in SafeParcelWriter's object header, whose size
 * finishObjectHeader fills in after the fields are written. CREATOR, a ParcelDataCreator, is what
 * reads such a parcel back.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Two ints and a Bundle, written under field ids 1, 2 and 3; {@link ParcelDataCreator} reads them back.
 */
public final class ParcelData extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new ParcelDataCreator();
    public final int firstValue;
    public final int secondValue;
    public final Bundle bundle;

    public ParcelData(int firstValue, int secondValue, Bundle bundle) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.bundle = bundle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, firstValue);
        SafeParcelWriter.writeInt(dest, 2, secondValue);
        // With the false flag, a null bundle is left out of the parcel instead of being written as
        // a null entry.
        SafeParcelWriter.writeBundle(dest, 3, bundle, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
