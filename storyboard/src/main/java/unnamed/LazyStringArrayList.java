package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * An implementation of {@link LazyStringList} on top of {@link ArrayList}.
 *
 */
public class LazyStringArrayList extends AbstractProtobufList<String>
    implements LazyStringList, RandomAccess {

  /**
   * EMPTY_LIST is assigned only after EMPTY.i() has run, so both constants refer to the same
   * single instance.
   */
  public static final LazyStringArrayList EMPTY = new LazyStringArrayList();
  public static final LazyStringList EMPTY_LIST;
  static {
    EMPTY.i();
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
      String s = bs.Y();
      // The decoded String replaces the raw element only when bs.P() is true. Otherwise the
      // element stays raw and is decoded again on every get. Neither path changes modCount.
      if (bs.P()) {
        list.set(index, s);
      }
      return s;
    } else {
      byte[] ba = (byte[]) o;
      String s = OM.j(ba);
      // Same caching rule as for ByteString, decided by OM.g on the raw bytes.
      if (OM.g(ba)) {
        list.set(index, s);
      }
      return s;
    }
  }

  @Override
  public String remove(int index) {
    e();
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
    e();
    // When copying from another LazyStringList, directly copy the underlying
    // elements rather than forcing them to be decoded to Strings.
    Collection<?> collection = c instanceof LazyStringList
        ? ((LazyStringList) c).asJavaList() : c;
    boolean ret = list.addAll(index, collection);
    modCount++;
    return ret;
  }

  @Override
  public void clear() {
    e();
    list.clear();
    modCount++;
  }

  @Override
  public void addByteString(ByteString element) {
    e();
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
    e();
    // This replaces the element in place, so modCount is not bumped. The old raw element is
    // returned decoded as a String.
    return asString(list.set(index, element));
  }

  public void addString(int index, String element) {
    e();
    list.add(index, element);
    modCount++;
  }

  /**
   * Returns an unmodifiable view of the underlying raw elements.
   */
  @Override
  public List<?> asJavaList() {
    // The view exposes the raw String, ByteString or byte[] elements, not decoded Strings.
    return Collections.unmodifiableList(list);
  }

  @Override
  public LazyStringList getUnmodifiableView() {
    // Returns a wrapper when q() is true and this same list otherwise.
    if (q()) {
      return new UnmodifiableLazyStringList(this);
    } else {
      return this;
    }
  }

  /**
   * Helper method to convert raw elements to Strings.
   */
  public static String asString(Object o) {
    if (o instanceof String) {
      return (String) o;
    } else if (o instanceof ByteString) {
      return ((ByteString) o).Y();
    } else {
      return OM.j((byte[]) o);
    }
  }
}
