// Stand-in for play-services-basement's com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.
// Format of this stand-in: an object is its size (int) then its fields; a field is its id, its size (ints) and its
// value. SafeParcelReader reads it back.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Writes an object's fields under ids, so that a reader can skip the ids it does not know. */
public final class SafeParcelWriter {

    /** Starts an object; returns the position that finishObjectHeader takes. */
    public static int beginObjectHeader(Parcel parcel) {
        // Writes only a size placeholder; Play services writes a fixed object-header id before it.
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Ends the object begun at start by writing its size. */
    public static void finishObjectHeader(Parcel parcel, int start) {
        patchSize(parcel, start);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        // Id and size take an int each here, while Play services packs a small size into the
        // header's high 16 bits.
        parcel.writeInt(id);
        parcel.writeInt(4);
        parcel.writeInt(value);
    }

    /** Writes the value's own parcel form; a null value is written as an empty field when writeNull, else left out. */
    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            writeNullField(parcel, id, writeNull);
            return;
        }
        int start = beginField(parcel, id);
        value.writeToParcel(parcel, flags);
        patchSize(parcel, start);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle value, boolean writeNull) {
        if (value == null) {
            writeNullField(parcel, id, writeNull);
            return;
        }
        int start = beginField(parcel, id);
        parcel.writeBundle(value);
        patchSize(parcel, start);
    }

    private static void writeNullField(Parcel parcel, int id, boolean writeNull) {
        if (writeNull) {
            parcel.writeInt(id);
            parcel.writeInt(0);
        }
    }

    private static int beginField(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void patchSize(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    private SafeParcelWriter() {
    }
}
