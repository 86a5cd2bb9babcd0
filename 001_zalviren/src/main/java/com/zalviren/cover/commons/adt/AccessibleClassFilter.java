package com.zalviren.cover.commons.adt;

import com.zalviren.cover.mocking.rules.MockabilityRule;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/** Mocking rule that rejects types which cannot be mocked from the base class's
 * package: private or final types, package-private types of another package,
 * and the base class itself. Everything else may be mocked.
 */
public class AccessibleClassFilter implements MockabilityRule {
  private Class<?> baseClass;

  private AccessibleClassFilter() {}

  /** Do an Optional cast to a particular type.
   * @param <S> source type
   * @param <T> target type
   * @param o Object to be cast
   * @param cx Target type class
   * @return cast object wrapped into an Optional or Optional.empty if not
   *      of the target type
   */
  public static <S, T> Optional<T> castOptional(S o, Class<T> cx) {
    // isInstance is false for null, so a null input yields Optional.empty rather than a cast.
    if (cx.isInstance(o)) {
      return Optional.of(cx.cast(o));
    } else {
      return Optional.empty();
    }
  }

  /** Return a function that casts its argument and returns it wrapped into an
   * Optional. If its argument isn't of the class given, then return an
   * Optional.empty.
   * @param <S> source type
   * @param <T> target type
   * @param cx Target type class
   * @return The cast of the original object as an Optional.
   */
  public static <S, T> Function<S, Optional<T>> caster(Class<T> cx) {
    return (S o) -> castOptional(o, cx);
  }


  /** Simple stream adaptor for an optional.
   * @param <T> Type of optional's content.
   * @param o Optional value to take from.
   * @return Stream of the element (if present) or an empty stream.
   */
  public static <T> Stream<T> streamOf(Optional<T> o) {
    return o.map(Stream::of).orElseGet(Stream::empty);
  }

  /** Get first present optional in the list of optionals, if any.
   * @param <T> Type of the values in the optionals.
   * @param optional List of optionals to check.
   * @return First present Optional, if any, else an (empty) Optional.empty
   */
  @SafeVarargs
  public static <T> Optional<T> firstPresent(Optional<T>... optional) {
    // Returns Optional.empty when no argument is given or all are empty. Every argument is already
    // evaluated before the search starts.
    return Arrays.stream(optional).flatMap(AccessibleClassFilter::streamOf).findFirst();
  }


  /** Return a stream containing the maybe cast value of o if it is of
   * class cx.
   * @param <S> Type being cast from.
   * @param <T> Type being cast to.
   * @param cx Class object for the destination of the cast.
   * @param o Object being cast.
   * @return a stream containing the maybe cast value of o if it exists.
   */
  private static <S, T> Stream<T> streamCast(Class<T> cx, S o) {
    return streamOf(castOptional(o, cx));
  }

  /** Creates a filter for figuring out what objects can be field
   * mocked without compile errors.
   * @param baseClass Top level class, under test in spring case.
   */
  public AccessibleClassFilter(Class<?> baseClass) {
    this.baseClass = baseClass;
  }

  /**
   * Checks run in this order: private, package-private in a different package, final, then the
   * base class itself. This rule only ever answers NO or MAYBE, so it can forbid mocking but never
   * require it.
   */
  @Override
  public Decision decide(TypeDescriptor2 type) {
    final Bound typeBound = type.toRuntimeType();
    final int modifiers = typeBound.getRawClass().getModifiers();
    if (Modifier.isPrivate(modifiers)) {
      return Decision.NO;
    }
    // Anything neither public nor private counts here, so a protected nested type is treated as
    // package-local.
    boolean isPackageLocal = !Modifier.isPrivate(modifiers) && !Modifier.isPublic(modifiers);
    // Objects.equals also treats two classes whose getPackage is null as being in the same
    // package.
    if (isPackageLocal && !Objects.equals(baseClass.getPackage(), typeBound.getRawClass().getPackage())) {
      return Decision.NO;
    }
    if (Modifier.isFinal(modifiers)) {
      return Decision.NO;
    }
    if (typeBound.getRawClass().equals(baseClass)) {
      return Decision.NO;
    }
    return Decision.MAYBE;
  }

}
