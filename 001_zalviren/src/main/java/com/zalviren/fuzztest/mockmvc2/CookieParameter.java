/*
 * Describes one handler parameter bound to a cookie: the cookie name, whether it is required, the
 * value type to generate, and an optional default. All four come from a CookieValue annotation and
 * the parameter's type descriptor.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.fuzztest.shared.proxy.spring.CookieValue;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import javax.annotation.Nullable;

/*
 * This class provides access to the parameters on a Cookie that might appear in
 * @CookieValue routes
 */
public final class CookieParameter {
  public final String name;
  public final boolean required;
  public final TypeDescriptor2 type;
  /**
   * Copied as-is from the annotation; applyCookies generates a cookie only when required is true
   * and this is null.
   */
  @Nullable public final String defaultValue;

  private CookieParameter(
      String name, boolean required, TypeDescriptor2 type, @Nullable String defaultValue) {
    this.name = name;
    this.required = required;
    this.type = type;
    this.defaultValue = defaultValue;
  }

  public static CookieParameter fromCookieValue(CookieValue annotation, TypeDescriptor2 type) {
    // An empty name attribute falls back to value, so both @CookieValue("sid") and
    // @CookieValue(name = "sid") give the name "sid".
    String name = annotation.name().isEmpty() ? annotation.value() : annotation.name();
    return new CookieParameter(name, annotation.required(), type, annotation.defaultValue());
  }
}
