/*
 * Wraps a plain recorded value, possibly null, and prints it through Utils.immediateToString.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.ris.runtime.util.Utils;

import javax.annotation.Nullable;

public class ImmediateValue implements MemberOrigin {

  /** The actual value referenced or null. */
  @Nullable public final Object value;

  public ImmediateValue(@Nullable Object value) {
    // Class objects are kept out here; the visitor turns recorded classes into ClassValue instead.
    assert value == null || value.getClass() != Class.class
        : "Expected object of a different type than Class";
    this.value = value;
  }

  @Override
  public String describe() {
    return this.toString();
  }

  @Override
  public String toString() {
    return Utils.immediateToString(this.value);
  }
}
