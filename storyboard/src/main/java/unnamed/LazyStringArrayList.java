package unnamed;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import com.google.protobuf.ByteString;
import com.google.protobuf.Internal;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.UnmodifiableLazyStringList;

/**
 * An implementation of {@link LazyStringList} on top of {@link ArrayList}.
 *
 */
public class LazyStringArrayList extends AbstractProtobufList<String>
    implements LazyStringList, RandomAccess {

  /**
   * EMPTY_LIST is assigned only after EMPTY.makeImmutable() has run, so both constants refer to the same
   * single instance.
   */
  public static final LazyStringArrayList EMPTY = new LazyStringArrayList();
  public static final LazyStringList EMPTY_LIST;
  static {
    EMPTY.makeImmutable();
    EMPTY_LIST = EMPTY;
  }

  /**
   * Elements are a mix of String, ByteString and byte[]. Any other element type fails with
   * ClassCastException in get and asString.
   */
  public final List<Object> list;

  public LazyStringArrayList() {
    this(10);
  }

  public LazyStringArrayList(int initialCapacity) {
    this(new ArrayList<Object>(initialCapacity));
  }

  public LazyStringArrayList(ArrayList<Object> list) {
    this.list = list;
  }

  @Override
  public LazyStringArrayList mutableCopyWithCapacity(int capacity) {
    // A capacity below the current size is rejected, so the copy always holds every element.
    // Elements are copied raw, without decoding.
    if (capacity < size()) {
      throw new IllegalArgumentException();
    }
    ArrayList<Object> newList = new ArrayList<Object>(capacity);
    newList.addAll(list);
    return new LazyStringArrayList(newList);
  }

  @Override
  public String get(int index) {
    Object o = list.get(index);
    if (o instanceof String) {
      return (String) o;
    } else if (o instanceof ByteString) {
      ByteString bs = (ByteString) o;
      String s = bs.toStringUtf8();
      // The decoded String replaces the raw element only when bs.isValidUtf8() is true. Otherwise the
      // element stays raw and is decoded again on every get. Neither path changes modCount.
      if (bs.isValidUtf8()) {
        list.set(index, s);
      }
      return s;
    } else {
      byte[] ba = (byte[]) o;
      String s = Internal.toStringUtf8(ba);
      // Same caching rule as for ByteString, decided by Internal.isValidUtf8 on the raw bytes.
      if (Internal.isValidUtf8(ba)) {
        list.set(index, s);
      }
      return s;
    }
  }

  @Override
  public String remove(int index) {
    ensureIsMutable();
    Object o = list.remove(index);
    // Removals, adds and clear bump modCount; set and get's in-place caching do not.
    modCount++;
    return asString(o);
  }

  @Override
  public String set(int index, String s) {
    return setString(index, s);
  }

  @Override
  public void add(int index, String element) {
    addString(index, element);
  }

  @Override
  public boolean addAll(Collection<? extends String> c) {
    return addAll(size(), c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends String> c) {
    ensureIsMutable();
    // When copying from another LazyStringList, directly copy the underlying
    // elements rather than forcing them to be decoded to Strings.
    Collection<?> collection = c instanceof LazyStringList
        ? ((LazyStringList) c).getUnderlyingElements() : c;
    boolean ret = list.addAll(index, collection);
    modCount++;
    return ret;
  }

  @Override
  public void clear() {
    ensureIsMutable();
    list.clear();
    modCount++;
  }

  @Override
  public void add(ByteString element) {
    ensureIsMutable();
    list.add(element);
    modCount++;
  }

  @Override
  public Object getRaw(int index) {
    return list.get(index);
  }

  @Override
  public int size() {
    return list.size();
  }

  public String setString(int index, String element) {
    ensureIsMutable();
    // This replaces the element in place, so modCount is not bumped. The old raw element is
    // returned decoded as a String.
    return asString(list.set(index, element));
  }

  public void addString(int index, String element) {
    ensureIsMutable();
    list.add(index, element);
    modCount++;
  }

  /**
   * Returns an unmodifiable view of the underlying raw elements.
   */
  @Override
  public List<?> getUnderlyingElements() {
    // The view exposes the raw String, ByteString or byte[] elements, not decoded Strings.
    return Collections.unmodifiableList(list);
  }

  @Override
  public LazyStringList getUnmodifiableView() {
    // Returns a wrapper when isModifiable() is true and this same list otherwise.
    if (isModifiable()) {
      return new UnmodifiableLazyStringList(this);
    } else {
      return this;
    }
  }

  @Override
  public ByteString getByteString(int index) {
    Object o = list.get(index);
    ByteString b = asByteString(o);
    if (b != o) {
      list.set(index, b);
    }
    return b;
  }

  @Override
  public byte[] getByteArray(int index) {
    Object o = list.get(index);
    byte[] b = asByteArray(o);
    if (b != o) {
      list.set(index, b);
    }
    return b;
  }

  @Override
  public void add(byte[] element) {
    ensureIsMutable();
    list.add(element);
    modCount++;
  }

  @Override
  public void set(int index, ByteString element) {
    ensureIsMutable();
    list.set(index, element);
  }

  @Override
  public void set(int index, byte[] element) {
    ensureIsMutable();
    list.set(index, element);
  }

  @Override
  public boolean addAllByteString(Collection<? extends ByteString> values) {
    ensureIsMutable();
    boolean ret = list.addAll(values);
    modCount++;
    return ret;
  }

  @Override
  public boolean addAllByteArray(Collection<byte[]> c) {
    ensureIsMutable();
    boolean ret = list.addAll(c);
    modCount++;
    return ret;
  }

  /** Appends the other list's raw elements; byte arrays are copied. */
  @Override
  public void mergeFrom(LazyStringList other) {
    ensureIsMutable();
    for (Object o : other.getUnderlyingElements()) {
      list.add(o instanceof byte[] ? Arrays.copyOf((byte[]) o, ((byte[]) o).length) : o);
    }
  }

  /** A read-only view of the elements as byte arrays. */
  @Override
  public List<byte[]> asByteArrayList() {
    return new AbstractList<byte[]>() {
      @Override
      public byte[] get(int index) {
        return getByteArray(index);
      }

      @Override
      public int size() {
        return LazyStringArrayList.this.size();
      }
    };
  }

  /** A read-only view of the elements as ByteStrings. */
  @Override
  public List<ByteString> asByteStringList() {
    return new AbstractList<ByteString>() {
      @Override
      public ByteString get(int index) {
        return getByteString(index);
      }

      @Override
      public int size() {
        return LazyStringArrayList.this.size();
      }
    };
  }

  public static ByteString asByteString(Object o) {
    if (o instanceof ByteString) {
      return (ByteString) o;
    } else if (o instanceof String) {
      return ByteString.copyFromUtf8((String) o);
    } else {
      return ByteString.copyFrom((byte[]) o);
    }
  }

  public static byte[] asByteArray(Object o) {
    if (o instanceof byte[]) {
      return (byte[]) o;
    } else if (o instanceof String) {
      return Internal.toByteArray((String) o);
    } else {
      return ((ByteString) o).toByteArray();
    }
  }

  /**
   * Helper method to convert raw elements to Strings.
   */
  public static String asString(Object o) {
    if (o instanceof String) {
      return (String) o;
    } else if (o instanceof ByteString) {
      return ((ByteString) o).toStringUtf8();
    } else {
      return Internal.toStringUtf8((byte[]) o);
    }
  }
}
