package com.zalviren.cover.ris.runtime.trace.tape;


/**
 * Structure returned by a method invocation to reference a recorded object. This record is a mere ID and does not include the ID-object mapping, which has
 * to be tracked and handled separately.
 */
public final class ObjectIdRecord implements TapeValue {
  public final int id;

  public ObjectIdRecord(int id) {
    this.id = id;
  }

  @Override
  public final String toString() {
    // Always eight hex digits, e.g. id 255 gives "x000000ff" and -1 gives "xffffffff".
    return String.format("x%08x", id);
  }
}
