/*
 * Pairs a feature name with its License.Type; toString joins "Feature ", the name and the type's
 * text, which starts with a space in the license types shown.
 */
package com.zalviren.cover.commons.stream;

import com.zalviren.assertion.generator.core.License;

import java.util.Optional;

public class Feature2 {

  private String name;
  private License.Type type;

  private Feature2() {
  }

  /**
   * Returns the first Optional when present, otherwise the second, using raw types.
   */
  private static Optional firstPresent(Optional optional1, Optional optional2) {
    return optional1.isPresent() ? optional1 : optional2;
  }

  public Feature2(String name, License.Type type) {
    this.name = name;
    this.type = type;
  }

  public License.Type getType() {
    return type;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // A null type throws NullPointerException here.
    result.append("Feature ").append(name).append(type.toString());
    return result.toString();
  }
}
