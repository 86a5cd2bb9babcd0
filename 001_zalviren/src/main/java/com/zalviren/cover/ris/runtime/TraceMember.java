/*
 * Holds one indexed method or field: its id, class, name, descriptor, kind and whether it is
 * static. Equality and hashing use the id alone, while ordering uses the names, so the two can
 * disagree.
 */
package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.text.ValueFormatter;

/** DTO used to index a method or field. */
public final class TraceMember implements Comparable {

  /** Member ID, distinct from the index kept in TracedMember. */
  public final int id;

  public final String className;

  public final String methodName;

  public final String descriptor;

  public final MemberKind kind;

  public final boolean isStatic;

  public TraceMember(
      int id,
      MemberKind kind,
      String className,
      String methodName,
      String descriptor,
      boolean isStatic) {
    this.id = id;
    this.className = className;
    this.methodName = methodName;
    this.descriptor = descriptor;
    this.kind = kind;
    this.isStatic = isStatic;
  }

  @Override
  public final String toString() {
    return ValueFormatter.format(
        "id %08x, kind '%s', class '%s', method '%s', descr '%s', static %b",
        id, kind, className, methodName, descriptor, isStatic);
  }

  @Override
  public final int hashCode() {
    // Consistent with equals, which compares only id, so members with the same id are equal
    // whatever their names.
    return id;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof TraceMember)) {
      return false;
    }
    TraceMember other = (TraceMember) o;
    if (this.id == other.id) {
      return true;
    }
    return false;
  }

  @Override
  public final int compareTo(Object o) {
    // An argument that is not a TraceMember throws a ClassCastException. Equal ids compare as 0;
    // otherwise class name, then method name, then descriptor decide, so distinct ids with
    // identical names also compare as 0.
    TraceMember that = (TraceMember) o;
    if (id == that.id) {
      return 0;
    }
    int value = className.compareTo(that.className);
    if (value == 0) {
      value = methodName.compareTo(that.methodName);
    }
    if (value == 0) {
      value = descriptor.compareTo(that.descriptor);
    }
    return value;
  }
}
