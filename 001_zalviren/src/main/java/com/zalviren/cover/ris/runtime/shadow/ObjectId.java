package com.zalviren.cover.ris.runtime.shadow;

public final class ObjectId {

  /** Identity hash code of the object, its id on the tape. */
  public final int hashValue;

  public ObjectId(Object instance) {
    this.hashValue = System.identityHashCode(instance);
  }

  @Override
  public final String toString() {
    // Prints "x" and the hash in lowercase hex, for example 255 becomes "xff".
    return new StringBuilder().append("x").append(Integer.toHexString(hashValue)).toString();
  }
}
