package com.zalviren.cover.ris.runtime.shadow;

public final class ObjectId {

  private int hashValue;
  
  @Override
  public final String toString() {
    // Prints "x" and the hash in lowercase hex, for example 255 becomes "xff".
    return new StringBuilder().append("x").append(Integer.toHexString(hashValue)).toString();
  }
}
