/*
 * Result of a search for candidate methods, built only through its factories. empty is unresolved,
 * of is resolved and exact with a list of names, and ofNamed is resolved but inexact, carrying a
 * secondary name in place of names.
 */
package com.zalviren.cover.commons.stream;

import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class Candidates {
  /**
   * False only for instances from empty, which also leave every list and name null.
   */
  private boolean resolved;
  private boolean exact;
  @Nullable public List<MethodSignature> methods;
  @Nullable public List<String> names;
  @Nullable public String primaryName;
  @Nullable public String secondaryName;
  @Nullable public List<String> extras;

  private Candidates() {}

  private static Optional firstPresent(Optional a, Optional b) {
    return a.isPresent() ? a : b;
  }

  private Candidates(
      boolean resolved,
      boolean exact,
      List<MethodSignature> candidateMethods,
      List<String> names,
      String primaryElementName,
      String secondaryElementName,
      List<String> extras) {
    this.resolved = resolved;
    this.exact = exact;
    this.methods = candidateMethods;
    this.names = names;
    this.primaryName = primaryElementName;
    this.secondaryName = secondaryElementName;
    this.extras = extras;
  }

  public static Candidates empty() {
    return new Candidates(false, false, null, null, null, null, null);
  }

  public boolean isUnresolved() {
    return !resolved;
  }

  /**
   * Exactness counts only when resolved, so an unresolved result is never exact.
   */
  public boolean isExact() {
    return resolved && exact;
  }

  public static Candidates of(
      List<MethodSignature> methods,
      List<String> names,
      String primaryElementName,
      List<String> extras) {
    // Leaves secondaryName null.
    return new Candidates(true, true, methods, names, primaryElementName, null, extras);
  }

  public static Candidates ofNamed(
      List<MethodSignature> methods,
      String primaryElementName,
      String secondaryElementName,
      List<String> extras) {
    // Leaves names null, so names is set only on exact results.
    return new Candidates(
        true, false, methods, null, primaryElementName, secondaryElementName, extras);
  }
}
