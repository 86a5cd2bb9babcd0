/*
 * Tape value for a class reference, read from kind-14 entries and printed as the class name
 * followed by .class.
 */
package com.zalviren.cover.ris.runtime.trace.tape;


public final class ClassRecord implements TapeValue {
  public final String className;

  public ClassRecord(String className) {
    this.className = className;
  }

  @Override
  public final String toString() {
    return className + ".class";
  }

}
