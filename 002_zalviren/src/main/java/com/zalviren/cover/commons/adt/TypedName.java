package com.zalviren.cover.commons.adt;

import com.zalviren.combiner.code.TestCode;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * A miscellaneous named thing
 */
public class TypedName {
  private TypedName() {}

  /**
   * given an expected type and an object (which may not be of the expected
   * type) returns an optional containing the object as the expected type if it
   * is an instance of such or returns an empty optional
   * @param candidate object to test if is of a certain type
   * @param expectedClass class of object to test for
   * @param <S> super class
   * @param <T> expected object's class
   * @return an Optional<T> which is empty or contains the candidate
   */
  public static <S, T> Optional<T> castIfInstance(S candidate, Class<T> expectedClass) {
    // A null candidate is never an instance, so it gives an empty Optional.
    if (expectedClass.isInstance(candidate)) {
      return Optional.of(expectedClass.cast(candidate));
    }
    return Optional.empty();
  }

  /**
   * Suits Stream.map followed by flatMap(TypedName::streamOf) to keep only matching instances.
   */
  public static <S, T>Function<S, Optional<T>> instanceFilter(Class<T> expectedClass) {
    return (S candidate) -> castIfInstance(candidate, expectedClass);
  }

  public static <T> Stream<T> streamOf(Optional<T> candidate) {
    // Turns a present value into a one-element stream and an empty Optional into an empty stream.
    return candidate.map(Stream::of).orElseGet(Stream::empty);
  }

  @SafeVarargs
  public static <T> Optional<T> firstPresent(Optional<T>... candidates) {
    // Returns the first present value in argument order; empty when none are present or no
    // arguments are given.
    return Arrays.stream(candidates)
            .flatMap(TypedName::streamOf)
            .findFirst();
  }

  private static Stream streamOfInstance(Class checkType, Object o) {
    return streamOf(castIfInstance(o, checkType));
  }
  /**
   * Public mutable fields; the pair has no equality or hashing of its own.
   */
  public TestCode type;

  public String name;

  public TypedName(TestCode type, String name) {
    this.type = type;
    this.name = name;
  }
}
