/*
 * Serializes fields into an Android Parcel as keyed blocks and reads them back by key. On write,
 * beginKey reserves a length slot and writes the key, the caller writes the value, and endLength
 * (called by the next beginKey or directly) backpatches the block length. On read, findKey walks
 * forward block by block using those lengths, leaving the parcel positioned at the value of the
 * matching block. beginNested returns a reader over a sub-range that shares the same parcel and
 * class maps.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

/**
 * A ParcelBase backed by a Parcel that both writes and reads. Each field is written as a
 * length-prefixed block followed by its key, and fields are found again by scanning those blocks.
 */
public class ParcelWriterReader extends ParcelBase {
	public ParcelWriterReader(Parcel parcel) {
		// A top-level instance spans from the current position to the end of the parcel's data,
		// with an empty prefix and fresh class maps.
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
				new ClassListMap(),
				new ClassListMap(),
				new ClassListMap());
	}

	// Writing...

	@Override // ParcelBase
	public void writeByteArray(byte[] v) {
		// The explicit length lets -1 stand for null and sizes the array that readByteArray fills.
		if (v != null) {
			parcel.writeInt(v.length);
			parcel.writeByteArray(v);
		} else
			parcel.writeInt(-1);
	}

	@Override // ParcelBase
	public void writeCharSequence(CharSequence v) {
		TextUtils.writeToParcel(v, parcel, 0);
	}

	@Override // ParcelBase
	public void writeInt(int v) {
		parcel.writeInt(v);
	}

	@Override // ParcelBase
	public void writeParcelable(Parcelable b) {
		parcel.writeParcelable(b, 0);
	}

	@Override // ParcelBase
	public void writeString(String v) {
		parcel.writeString(v);
	}

	// Reader conversions...

	@Override // ParcelBase
	public boolean readBoolean() {
		return parcel.readInt() != 0;
	}

	@Override // ParcelBase
	public byte[] readByteArray() {
		int length = parcel.readInt();
		if (length >= 0) {
			byte[] bytes = new byte[length];
			parcel.readByteArray(bytes);
			return bytes;
		}
		return null;
	}

	@Override // ParcelBase
	public CharSequence readCharSequence() {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
	}

	@Override // ParcelBase
	public int readInt() {
		return parcel.readInt();
	}

	@Override // ParcelBase
	public Parcelable readParcelable() {
		// Uses this class's class loader to instantiate the stored Parcelable.
		return parcel.readParcelable(getClass().getClassLoader());
	}

	@Override // ParcelBase
	public String readString() {
		return parcel.readString();
	}

	@Override // ParcelBase
	public ParcelBase beginNested() {
		// The nested range starts at the current parcel position and ends where this reader's scan
		// has reached; if no block has been scanned yet, it ends at this reader's own end.
		return new ParcelWriterReader(parcel, parcel.dataPosition(),
				(readPosition == startPosition ? this.endPosition : readPosition),
				prefix + "  ", classMapA, classMapB, classMapC);
	}

	@Override // ParcelBase
	public void writeBoolean(boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}

	@Override // ParcelBase
	public void beginKey(int key) {
		// Closes the previous key's block before starting a new one.
		endLength();
		currentKey = key;
		positions.put(key, parcel.dataPosition());
		// Placeholder for the block length, overwritten by endLength.
		writeInt(0);
		writeInt(key);
	}

	@Override // ParcelBase
	public void endLength() {
		if (currentKey >= 0) {
			int positionStart = positions.get(currentKey), positionEnd = parcel.dataPosition();
			parcel.setDataPosition(positionStart);
			// The length covers the length slot, the key and the value: a block starting at 100
			// holding one int ends at 112, giving 12.
			parcel.writeInt(positionEnd - positionStart);
			parcel.setDataPosition(positionEnd);
		}
	}

	@Override // ParcelBase
	public boolean findKey(int key) {
		// readPosition already points past the block whose key is in readKey, so a match returns
		// with the parcel just after that key, at its value.
		for (; readPosition < endPosition; ) {
			if (readKey == key)
				return true;
			// Keys are compared as decimal strings, so the scan stops early only when the current
			// key sorts after the target as text: for target 9 and current key 10, "10" sorts
			// before "9" and scanning continues.
			if (String.valueOf(readKey).compareTo(String.valueOf(key)) > 0)
				return false;
			parcel.setDataPosition(readPosition);
			int intervalLength = parcel.readInt();
			readKey = parcel.readInt();
			readPosition += intervalLength;
		}
		return readKey == key;
	}

	public ParcelWriterReader(Parcel parcel, int startPosition, int endPosition, String prefix,
							   ClassListMap classMapA, ClassListMap classMapB, ClassListMap classMapC) {
		super(classMapA, classMapB, classMapC);
		this.parcel = parcel;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.readPosition = startPosition;
		this.prefix = prefix;
	}

	//Android Member variables
	public final Parcel parcel;
	public final int startPosition, endPosition;

	// Member variables...

	public final SparseIntArray positions = new SparseIntArray();
	public final String prefix;
	/**
	 * currentKey is -1 until the first beginKey, so endLength does nothing before then; readKey is
	 * -1 until a block header has been read.
	 */
	public int currentKey = -1, readKey = -1, readPosition;
}
