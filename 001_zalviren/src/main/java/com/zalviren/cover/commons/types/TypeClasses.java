package com.zalviren.cover.commons.types;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The classes a type is made of.
 */
public final class TypeClasses {

  private TypeClasses() {}

  /**
   * The classes named in a type, outermost first: {@code Map<String, List<Owner>>} gives Map,
   * String, List and Owner; a type variable or wildcard names no class of its own.
   *
   * @param type a type term
   * @return the classes, duplicates included
   */
  public static Stream<Class<?>> classesOf(TypeDescriptor2 type) {
    return Stream.concat(
        type.getOptionalRawClass().map(Stream::<Class<?>>of).orElseGet(Stream::empty),
        Arrays.stream(type.getTypeArguments()).flatMap(TypeClasses::classesOf));
  }
}
