package com.zalviren.cover.ris.runtime.trace.tape;


/**
 * Structure returned by a method invocation to describe an array value. The {@link #trueLength} is for the actual array length while the {@link
 * #elements} array stores only a partial view of the array.
 */
public class ArrayRecord implements TapeValue {
  public final int trueLength;
  public final TapeValue[] elements;

  /**
   * elements may be shorter than the real array. The length check runs only when assertions are
   * enabled.
   */
  public ArrayRecord(int trueLength, TapeValue[] elements) {
    assert trueLength >= elements.length : "Array record where true length is smaller than actual length";
    this.trueLength = trueLength;
    this.elements = elements;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append('[');
    final int MAX_VALUES = 10;
    int prefixLimit = Integer.min(elements.length, MAX_VALUES);
    for (int i = 0; i < prefixLimit; i++) {
      if (i != 0) {
        buffer.append(", ");
      }
      buffer.append(elements[i]);
    }

    // A 300-element array recorded with 255 elements prints the first 10, then ", ... len 255,
    // true-len 300". With no elements and trueLength 5 it prints "[len 0, true-len 5]".
    boolean truncated = elements.length != trueLength || MAX_VALUES < elements.length;
    if (truncated) {
      if (prefixLimit > 0) {
        buffer.append(", ... ");
      }

      buffer.append("len ");
      buffer.append(elements.length);
      buffer.append(", true-len ");
      buffer.append(trueLength);
    }

    buffer.append(']');

    return buffer.toString();
  }

}
