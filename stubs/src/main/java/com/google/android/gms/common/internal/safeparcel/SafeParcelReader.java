// Stand-in for play-services-basement's com.google.android.gms.common.internal.safeparcel.SafeParcelReader; reads
// the format that the SafeParcelWriter stand-in writes.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Reads an object's fields by id; a header is the field id, and each reader reads the field's size after it. */
public final class SafeParcelReader {

    /** Reads an object's size; returns the position where its fields end. */
    public static int validateObjectHeader(Parcel parcel) {
        int size = parcel.readInt();
        int end = parcel.dataPosition() + size;
        if (size < 0 || end > parcel.dataSize()) {
            // Throws IllegalArgumentException here and below, where Play services throws
            // SafeParcelReader.ParseException.
            throw new IllegalArgumentException("Size read is invalid start=" + parcel.dataPosition() + " end=" + end);
        }
        return end;
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        // The header is the id alone here; in Play services it packs the id in its low 16 bits and
        // the size in its high 16.
        return header;
    }

    public static int readInt(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt();
    }

    /** Reads a Parcelable field with the creator; null for a field written empty. */
    public static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = parcel.readInt();
        if (size == 0) {
            return null;
        }
        int end = parcel.dataPosition() + size;
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(end);
        return value;
    }

    /** Reads a Bundle field; null for a field written empty. */
    public static Bundle createBundle(Parcel parcel, int header) {
        int size = parcel.readInt();
        if (size == 0) {
            return null;
        }
        int end = parcel.dataPosition() + size;
        Bundle value = parcel.readBundle(SafeParcelReader.class.getClassLoader());
        parcel.setDataPosition(end);
        return value;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = parcel.readInt();
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /** Throws unless the reader stopped exactly at the object's end. */
    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new IllegalArgumentException("Overread allowed size end=" + end);
        }
    }

    private static void checkSize(Parcel parcel, int header, int expected) {
        int size = parcel.readInt();
        if (size != expected) {
            throw new IllegalArgumentException("Expected size " + expected + " got " + size + " for field " + getFieldId(header));
        }
    }

    private SafeParcelReader() {
    }
}
