/*
 * Round-trips ResolveResult, ParcelableEnvelope and ParcelData through a Parcel and checks the
 * fields that come back. roundTrip writes the value, rewinds to position 0 and reads with the
 * type's CREATOR. The last test instead writes a SafeParcelWriter object by hand, with its fields
 * out of order and one unknown id, to show the reader picks fields by id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeParcelablesTest {

    /**
     * Writes the value, rewinds so the creator reads from the start, and recycles the parcel in
     * finally, even if reading throws.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Without the rewind, reading would begin at the end of the written data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void resolveResultReadsBackItsFieldsAndMapsItsResultCodeToAStatus() {
        ResolveResult read = roundTrip(new ResolveResult(2, 0, new Intent("resolve").putExtra("k", 7)), ResolveResult.CREATOR);

        assertEquals(2, read.statusCode);
        assertEquals(0, read.resultCode);
        assertEquals("resolve", read.data.getAction());
        assertEquals(7, read.data.getIntExtra("k", 0));
        // Result code 0 gives RESULT_SUCCESS and result code 4 gives RESULT_CANCELED, here with
        // status code 2 in both.
        assertEquals(Status.RESULT_SUCCESS, read.getStatus());
        assertEquals(Status.RESULT_CANCELED, new ResolveResult(2, 4, null).getStatus());
        // A null Intent comes back as null.
        assertNull(roundTrip(new ResolveResult(1, 4, null), ResolveResult.CREATOR).data);
    }

    @Test
    public void envelopeReadsBackPayloadAndMetadata() {
        Bundle values = new Bundle();
        values.putString("account", "a@b");

        ParcelableEnvelope read = roundTrip(new ParcelableEnvelope(3, new ConnectionResult(8), new EnvelopeMetadata(values)), ParcelableEnvelope.CREATOR);

        assertEquals(3, read.versionCode);
        assertEquals(8, read.getPayload().getErrorCode());
        assertEquals("a@b", read.getMetadata().values.getString("account"));
        // Null payload and metadata are accepted, and the payload reads back as null.
        assertNull(roundTrip(new ParcelableEnvelope(1, null, null), ParcelableEnvelope.CREATOR).getPayload());
    }

    @Test
    public void parcelDataCreatorReadsItsFieldsAndSkipsUnknownOnes() {
        Bundle extras = new Bundle();
        extras.putInt("n", 5);
        Parcel parcel = Parcel.obtain();
        // The header marks where the object starts, so finishObjectHeader can write the object's
        // total size.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 9 is not a ParcelData field and is written first, so it must be skipped; fields 2,
        // 3 and 1 follow in mixed order and still land in their own members.
        SafeParcelWriter.writeInt(parcel, 9, 99);
        SafeParcelWriter.writeInt(parcel, 2, 20);
        SafeParcelWriter.writeBundle(parcel, 3, extras, false);
        SafeParcelWriter.writeInt(parcel, 1, 10);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);

        ParcelData read = (ParcelData) ParcelData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(10, read.firstValue);
        assertEquals(20, read.secondValue);
        assertEquals(5, read.bundle.getInt("n"));
        // Writing the read object back and reading it again keeps secondValue at 20.
        ParcelData again = (ParcelData) roundTrip(read, ParcelData.CREATOR);
        assertEquals(20, again.secondValue);
    }
}
