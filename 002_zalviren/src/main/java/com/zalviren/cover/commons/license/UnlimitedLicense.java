/*
 * A License.Type that reports no time or consumption limit; lazyFormat defers String.format until
 * toString is called.
 */
package com.zalviren.cover.commons.license;

import com.zalviren.assertion.generator.core.License;

public class UnlimitedLicense implements License.Type {

  public static Object lazyFormat(String fmt, Object... args) {
    return new Object() {
      @Override
      public final String toString() {
        return String.format(fmt, args);
      }
    };
  }

  @Override
  public String toString() {
    return " is neither time nor consumption limited";
  }
}
