package com.zalviren.cover.ris.member;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.MemberUtils;
import com.zalviren.cover.commons.reflect.NameUtils;
import com.zalviren.cover.ris.init.model.step.basic.Step;
import com.zalviren.cover.ris.invocation.BeanDefinition.BeanScope;
import com.zalviren.cover.ris.invocation.MemberOrigin;
import com.zalviren.cover.ris.runtime.MemberIdentifier;
import com.zalviren.match.MemberMatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Static helpers for resolving {@link Member}s, {@link Executable}s, {@link Field}s, bean scopes
 * and class names.
 */
public final class MemberResolver {

  static {

    // Assert that BeanScope ordinals are still the same as expected; scopeOf relies on them.
    assert 0 == BeanScope.SINGLETON.ordinal() :
        String.format("Expected %d == %d", 0, BeanScope.SINGLETON.ordinal());
    assert 1 == BeanScope.PROTOTYPE.ordinal() :
        String.format("Expected %d == %d", 1, BeanScope.PROTOTYPE.ordinal());
    assert 2 == BeanScope.REQUEST.ordinal() :
        String.format("Expected %d == %d", 2, BeanScope.REQUEST.ordinal());
    assert 3 == BeanScope.SESSION.ordinal() :
        String.format("Expected %d == %d", 3, BeanScope.SESSION.ordinal());
    assert 4 == BeanScope.APPLICATION.ordinal() :
        String.format("Expected %d == %d", 4, BeanScope.APPLICATION.ordinal());
    assert 5 == BeanScope.WEBSOCKET.ordinal() :
        String.format("Expected %d == %d", 5, BeanScope.WEBSOCKET.ordinal());
  }

  /** Joins the descriptions of the given origins with commas. */
  public static String describeOrigins(MemberOrigin[] origins) {
    return Arrays.stream(origins)
        .map(MemberOrigin::describe)
        .collect(Collectors.joining(", "));
  }

  /** Joins the short descriptions of the given steps with commas. */
  public static String formatSteps(Step[] steps) {
    return Arrays.stream(steps)
        .map(Step::toShortString)
        .collect(Collectors.joining(", "));
  }

  /** Checks whether a loaded {@link Member}, or a method it overrides, matches the given name. */
  public static boolean matches(MemberMatcher matcher, ClassLoader loader, Member member,
      String name) {
    Executable declaredMember = member.toExecutable(loader);
    // A member matches when the matcher accepts it or any method it overrides.
    return MemberResolver.findExecutable(matcher, declaredMember, name) != null;
  }

  /** Checks whether a loaded {@link Member} matches the name derived from its class name. */
  public static boolean matches(MemberMatcher matcher, ClassLoader loader, Member member) {
    // The name is derived from the member's own class name.
    return matches(matcher, loader, member, NameUtils.normalize(member.className));
  }


  /**
   * Finds the executable, or a method it overrides, that the matcher accepts for the name.
   *
   * @param matcher the matcher deciding whether an executable matches
   * @param declaredExecutable the executable to start from
   * @param name the name passed to the matcher
   * @return the matching executable, or null if there is none
   */
  @Nullable
  public static Executable findExecutable(MemberMatcher matcher,
      Executable declaredExecutable, String name) {
    // The executable itself is tried before any method it overrides.
    if (matcher.matches(declaredExecutable, name)) {
      return declaredExecutable;
    }
    // Constructors have no overridden counterpart, so there is nothing further to try.
    if (declaredExecutable instanceof Constructor) {
      return null;
    }

    assert declaredExecutable instanceof Method :
        String.format("Expected %s instanceof Method", declaredExecutable)
        ;

    // Returns the first super method the matcher accepts, in the iteration order of the returned
    // set.
    Set<Method> declaredSuperMethods = MemberUtils.superMethods((Method) declaredExecutable);
    for (Method method : declaredSuperMethods) {
      if (matcher.matches(method, name)) {
        return method;
      }
    }
    return null;
  }

  /**
   * Checks whether the field, together with its declaring class, matches the given name.
   *
   * @param matcher holding the matching algorithm to use
   * @param field to check the class against
   * @param name to check against
   * @return true if match, false otherwise
   */
  public static boolean matchesField(MemberMatcher matcher, Field field, String name) {
    return matcher.matchesField(field.getDeclaringClass(), field, name);
  }

  /** Loads a class from class name with static initialization disabled. */
  public static Class<?> loadClass(ClassLoader loader, String className) {
    try {
      // Passing false keeps static initializers from running when the class is only loaded for
      // inspection.
      return Class.forName(className, false, loader);
    } catch (ClassNotFoundException ex) {
      // Wraps the checked exception so callers need not declare it.
      throw new RuntimeException("Unable to find class '" + ex.getMessage() + ";", ex);
    }
  }

  /**
   * Maps a {@link MemberIdentifier} to a more detailed {@link Member}, which contains
   * the full signature details.
   */
  public static Member toMember(MemberIdentifier identifier) {
    assert identifier.kind.isExecutable() :
        String.format("Expected %s is executable", identifier)
        ;
    // Only executable identifiers are expected here; class name, name and descriptor are passed
    // through unchanged.
    return Member.of(identifier.className, identifier.name, identifier.descriptor);
  }

  /** Returns the scope corresponding to the given ordinal value. */
  public static BeanScope scopeOf(int ordinal) {
    BeanScope[] scopes = BeanScope.values();
    assert ordinal >= 0 && ordinal < scopes.length :
        "Invalid scope ordinal: " + ordinal
        ;
    // Relies on the ordinal order checked in the static block; with assertions off, an
    // out-of-range ordinal throws ArrayIndexOutOfBoundsException.
    return scopes[ordinal];
  }

  /**
   * Returns the part of the class name before the first '$$', or the whole name if it has none.
   */
  public static String stripProxySuffix(String className) {
    int spos;
    // For example, "Foo$$Enhancer$1" yields "Foo", while "Outer$Inner" has no "$$" and is kept
    // whole.
    return (spos = className.indexOf("$$")) != -1
        ? className.substring(0, spos)
        : className;
  }
}
