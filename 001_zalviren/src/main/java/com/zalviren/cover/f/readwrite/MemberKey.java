/*
 * Identifies a class member by owner, name, descriptor and whether it is static, giving it value
 * equality, hashing and a total ordering so it can serve as a map key or be sorted. The
 * fromInterface flag is stored but plays no part in equals, hashCode or compareTo, so keys
 * differing only in that flag are equal.
 */
package com.zalviren.cover.f.readwrite;

import java.util.Objects;

/** Identifies a method or field by owner, name, descriptor and staticness. */
final class MemberKey implements Comparable {
  public final String owner;
  public final String name;
  public final String descriptor;
  public final boolean isStatic;
  public final boolean fromInterface;

  public MemberKey(
      String owner, String name, String descriptor, boolean isStatic, boolean fromInterface) {
    // Slashes become dots, so an internal name like "a/B" and a binary name "a.B" yield equal
    // keys.
    this.owner = Objects.requireNonNull(owner).replace('/', '.');
    this.name = Objects.requireNonNull(name);
    this.descriptor = Objects.requireNonNull(descriptor);
    this.isStatic = isStatic;
    this.fromInterface = fromInterface;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof MemberKey)) {
      return false;
    }

    final MemberKey memberKey = (MemberKey) o;
    // Checks the same four fields as hashCode, keeping equals and hashCode consistent.
    return isStatic == memberKey.isStatic
        && owner.equals(memberKey.owner)
        && name.equals(memberKey.name)
        && descriptor.equals(memberKey.descriptor);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(owner, name, descriptor, isStatic);
  }

  @Override
  public final String toString() {
    return String.format("%s.%s%s [%s]", owner, name, descriptor, isStatic ? "static" : "instance");
  }

  @Override
  public final int compareTo(Object rhs) {
    // Any argument that is not a MemberKey fails here with a ClassCastException.
    final MemberKey rhsKey = (MemberKey) rhs;
    int r;

    if ((r = owner.compareTo(rhsKey.owner)) != 0) {
      return r;
    }

    if ((r = name.compareTo(rhsKey.name)) != 0) {
      return r;
    }

    if ((r = descriptor.compareTo(rhsKey.descriptor)) != 0) {
      return r;
    }

    // Owner, name and descriptor decide first; instance sorts before static because false compares
    // below true.
    return Boolean.compare(isStatic, rhsKey.isStatic);
  }
}
