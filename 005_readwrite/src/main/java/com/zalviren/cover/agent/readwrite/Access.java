/*
 * Identifies one traced access by the target object's identity plus a field name, so a set of
 * these keeps one entry per object and field even when distinct objects compare equal by their own
 * equals.
 */
package com.zalviren.cover.agent.readwrite;

import java.util.Objects;

/**
 * Represents a read- or write access to an instance/field.
 */
public class Access {
  public final Object obj;
  public final String field;

  public Access(Object obj, String field) {
    this.obj = obj;
    this.field = field;
  }

  @Override
  public int hashCode() {
    // Identity hash matches the reference test in equals, so an object with a changing hashCode
    // still lands in the same bucket.
    return System.identityHashCode(obj) ^ field.hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Access)) {
      return false;
    }
    Access other = (Access) o;
    if (! (obj == other.obj && Objects.equals(field, other.field))) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Prints class, hex identity hash and field, e.g. an array write at index 3 gives "[I@1f:3".
    return String.format("%s@%x:%s", (obj != null ?
                                      obj.getClass().getName() : "null"),
                         System.identityHashCode(obj), field);
  }
}
