/*
 * Holds an int true length and renders it as text, e.g. "[len=0, true-len=5]" for a true length of
 * 5.
 */
package com.zalviren.cover.ris.runtime.shadow;

public final class ArrayLengthInfo {
  private int truelength;

  @Override
  public final String toString() {
    return new StringBuilder().append("[len=")
                              .append(0)
                              .append(", true-len=")
                              .append(truelength)
                              .append("]")
                              .toString();
  }
}
