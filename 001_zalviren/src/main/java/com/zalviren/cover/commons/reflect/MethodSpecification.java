package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.adt.Decision;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Specifies method signature prefixes which are excluded. */
public class MethodSpecification {
  private List<String> excludedPrefixes;

  public MethodSpecification() {
    this(Collections.emptyList());
  }

  public MethodSpecification(List<String> excludedPrefixes) {
    // Wrapped rather than copied, so later changes to the caller's list still show through.
    // Callers cannot modify it through this object.
    this.excludedPrefixes = Collections.unmodifiableList(excludedPrefixes);
  }

  public List<String> getExcludedPrefixes() {
    return excludedPrefixes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so subclasses never equal this type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MethodSpecification that = (MethodSpecification) o;
    return excludedPrefixes.equals(that.excludedPrefixes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(excludedPrefixes);
  }

  @Override
  public String toString() {
    return String.format("MethodSpecification[excludedPrefixes=%s]", excludedPrefixes);
  }

  /**
   * Tests a given method signature against the excluded prefixes.
   *
   * <p>A call to this method returns:
   *
   * <ul>
   *   <li>{@link Decision#NO} if the given signature starts with an excluded prefix.
   *   <li>{@link Decision#MAYBE} if the signature doesn't start with an excluded prefix.
   * </ul>
   *
   * @param methodSignature the signature we want to test
   * @return the {@link Decision}
   */
  public Decision test(MethodSignature methodSignature) {
    String signature = methodSignature.toSignatureString();
    // A plain string prefix test on the signature text. YES is never returned. An empty prefix
    // list always gives MAYBE.
    if (excludedPrefixes.stream().anyMatch(signature::startsWith)) {
      return Decision.NO;
    }
    return Decision.MAYBE;
  }
}
