// Stand-in for androidx.versionedparcelable.VersionedParcel (AndroidX versionedparcelable, not
// reachable here): the field-keyed reader and writer that a concrete parcel implements.
package unnamed;

import android.os.Parcelable;

/**
 * A parcel of keyed fields: a writer opens a field with beginKey, a reader finds it with findKey,
 * and the typed reads and writes act on the current field.
 */
public abstract class ParcelBase {
    /** Reflection caches shared by nested parcels (read methods, write methods, parcelizers). */
    public final ClassListMap classMapA;
    public final ClassListMap classMapB;
    public final ClassListMap classMapC;

    public ParcelBase(ClassListMap classMapA, ClassListMap classMapB, ClassListMap classMapC) {
        this.classMapA = classMapA;
        this.classMapB = classMapB;
        this.classMapC = classMapC;
    }

    public abstract void writeByteArray(byte[] v);

    public abstract void writeCharSequence(CharSequence v);

    public abstract void writeInt(int v);

    public abstract void writeParcelable(Parcelable p);

    public abstract void writeString(String v);

    public abstract void writeBoolean(boolean v);

    public abstract boolean readBoolean();

    public abstract byte[] readByteArray();

    public abstract CharSequence readCharSequence();

    public abstract int readInt();

    public abstract Parcelable readParcelable();

    public abstract String readString();

    /** A parcel for a nested object, starting at the current position. */
    public abstract ParcelBase beginNested();

    /** Opens the field with the given key for writing. */
    public abstract void beginKey(int key);

    /** Closes the field being written. */
    public abstract void endLength();

    /** Moves to the field with the given key; false when there is none. */
    public abstract boolean findKey(int key);
}
