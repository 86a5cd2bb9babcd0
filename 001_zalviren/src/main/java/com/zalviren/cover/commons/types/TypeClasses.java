package com.zalviren.cover.commons.types;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The classes a reflected type is made of.
 */
public final class TypeClasses {

  private TypeClasses() {}

  /**
   * The classes named in a type, outermost first: {@code Map<String, List<Owner>>} gives Map,
   * String, List and Owner; a generic array gives the classes of its component, a wildcard those of
   * its upper bounds; a type variable names no class.
   *
   * @param type a reflected type
   * @return the classes, duplicates included
   */
  public static Stream<Class<?>> classesOf(Type type) {
    if (type instanceof Class<?>) {
      return Stream.of((Class<?>) type);
    }
    if (type instanceof ParameterizedType) {
      ParameterizedType parameterized = (ParameterizedType) type;
      return Stream.concat(
          classesOf(parameterized.getRawType()),
          Arrays.stream(parameterized.getActualTypeArguments()).flatMap(TypeClasses::classesOf));
    }
    if (type instanceof GenericArrayType) {
      return classesOf(((GenericArrayType) type).getGenericComponentType());
    }
    if (type instanceof WildcardType) {
      return Arrays.stream(((WildcardType) type).getUpperBounds()).flatMap(TypeClasses::classesOf);
    }
    return Stream.empty();
  }
}
