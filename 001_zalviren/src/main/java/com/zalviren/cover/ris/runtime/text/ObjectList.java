package com.zalviren.cover.ris.runtime.text;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * An extremely simple list.
 *
 * <p>This implementation only supports adding values, getting values, and
 * iterating through values.
 *
 * @param <T>
 *            The type of value being stored in the List.
 */
public class ObjectList<T> implements Iterable<T> {
  // We use Object because for creating arrays we need to use generics which
  // will attempt to do casting at runtime.
  private Object[] elements;
  /**
   * Number of filled slots. Slots from size up to the capacity are null.
   */
  private int size;

  /**
   * Creates a new 8-value ObjectList.
   *
   * @see #ObjectList(int)
   */
  public ObjectList() {
    this(8);
  }

  /**
   * Creates a new ObjectList with a given set of capacity.
   *
   * @param initialCapacity
   *            An initial capacity for the ObjectList.
   */
  public ObjectList(int initialCapacity) {
    this.size = 0;
    this.elements = new Object[initialCapacity];
  }

  public final int size() {
    return size;
  }

  /**
   * The index is checked only against the capacity, so indexes from size up to the capacity return
   * null instead of throwing.
   */
  public final T get(int index) {
    @SuppressWarnings("unchecked")
    T value = (T) elements[index];
    return value;
  }

  /**
   * Null elements are accepted. When full, the array doubles; for example, the ninth add grows 8
   * slots to 16.
   */
  public final void add(@Nullable T element) {
    if (size >= elements.length) {
      // Increase size of array.
      Object[] copy = new Object[Math.max(1, size << 1)];
      System.arraycopy(elements, 0, copy, 0, elements.length);
      elements = copy;
    }
    elements[size] = element;
    size++;
  }

  /**
   * Takes our list of internal items and converts them into an array
   * of a given type.
   */
  @SuppressWarnings("unchecked")
  public final T[] toArray(Class<T> type) {
    // Allocates exactly size slots of the runtime type, so the copy always fits.
    return toArray((T[])Array.newInstance(type, size));
  }

  /**
   * Copies the items into the given array, following the specification of
   * toArray in Java {@link java.util.List}.
   *
   * <p>The array provided might be returned if there is enough capacity.
   *
   * @param array
   *            A pre-allocated array of a given type.
   */
  public final T[] toArray(T[] array) {
    // A caller's array is reused when it already has at least size slots.
    if (array.length < size) {
      @SuppressWarnings("unchecked")
      T[] allocated = (T[]) Array.newInstance(array.getClass().getComponentType(), size);
      array = allocated;
    }
    System.arraycopy(elements, 0, array, 0, size);
    return array;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<T> iterator() {
    // The iterator shares the backing array and captures size now, so later adds are not seen.
    return new ArrayIterator<T>((T[]) elements, size);
  }

  @Override
  public String toString() {
    return "size = " + size;
  }

  /**
   * Unimplemented
   */
  @Override
  public void forEach(Consumer<? super T> action) {
    throw new UnsupportedOperationException();
  }

  /**
   * Unimplemented
   */
  @Override
  public Spliterator<T> spliterator() {
    throw new UnsupportedOperationException();
  }
}
