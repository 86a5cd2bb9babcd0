/*
 * Static helpers that turn pieces of a trace, such as tags, node types, bean scopes and proxy
 * class names, into plain strings or values. They also use a ClassInfoIndex to decide whether a
 * method, constructor or field is accessible from a given package.
 */
package com.zalviren.cover.ris.reflect;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.ris.extract.model.step.node.Node2;
import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.trace.Bean;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.engine.ClassInfoIndex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Reflection helpers for expressing fragments of a trace
 * in simple non-reflective formats.
 */
public final class ReflectionUtils {
  static {
    // With assertions enabled, these pin the Bean.Scope order so that ordinals stored as ints and
    // mapped back by scopeOf keep their meaning; reordering the enum trips them when the class
    // loads.
    assert 0 == Bean.Scope.SINGLETON.ordinal()
        : String.format("Expected %d == %d", 0, Bean.Scope.SINGLETON.ordinal());
    assert 1 == Bean.Scope.PROTOTYPE.ordinal()
        : String.format("Expected %d == %d", 1, Bean.Scope.PROTOTYPE.ordinal());
    assert 2 == Bean.Scope.REQUEST.ordinal()
        : String.format("Expected %d == %d", 2, Bean.Scope.REQUEST.ordinal());
    assert 3 == Bean.Scope.SESSION.ordinal()
        : String.format("Expected %d == %d", 3, Bean.Scope.SESSION.ordinal());
    assert 4 == Bean.Scope.APPLICATION.ordinal()
        : String.format("Expected %d == %d", 4, Bean.Scope.APPLICATION.ordinal());
    assert 5 == Bean.Scope.WEBSOCKET.ordinal()
        : String.format("Expected %d == %d", 5, Bean.Scope.WEBSOCKET.ordinal());
  }

  public static String joinNames(final Tag[] tags) {
    // Joins with ', '; an empty array gives an empty string.
    return Arrays.stream(tags).map(Tag::describe).collect(
        Collectors.joining(", "));
  }

  public static String joinTypes(final Node2[] types) {
    return Arrays.stream(types).map(Node2::getTypeName).collect(
        Collectors.joining(", "));
  }

  public static boolean matchesMethodNamed(
      final ClassInfoIndex index, final ClassLoader loader, final MethodSignature signature, final String packageName) {
    // Resolves the signature through the loader to a reflective executable first; only a null
    // lookup result counts as no match.
    return findExecutable(index, signature.resolve(loader), packageName) != null;
  }

  public static boolean matchesMethod(
      final ClassInfoIndex index, final ClassLoader loader, final MethodSignature signature) {
    // The package used is the package of the signature's own class.
    return matchesMethodNamed(
        index, loader, signature, ClassNames.getPackageName(signature.className));
  }

  /**
   * Finds executable (via hierarchy) if it is accessible from the package.
   *
   * @param executable executable to match
   * @param packageName package name
   * @return matched executable
   */
  @Nullable
  public static Executable findExecutable(final ClassInfoIndex index,
      Executable executable, final String packageName) {
    // The executable itself is returned when accessible; otherwise only methods fall back to their
    // hierarchy.
    if (index.isAccessibleMethod(executable, packageName)) {
      return executable;
    }
    if (executable instanceof Constructor) {
      // Constructors are not inherited, so there is no hierarchy to search.
      return null;
    }
    assert executable instanceof Method
        : String.format("Expected %s instanceof Method", executable);
    final Set<Method> methodHierarchy = ReflectionUtils2.getMethodHierarchy((Method) executable);
    // Returns the first accessible method in the set's iteration order, or null when none is
    // accessible.
    for (final Method method : methodHierarchy) {
      if (index.isAccessibleMethod(method, packageName)) {
        return method;
      }
    }
    return null;
  }

  public static boolean matchesField(
      final ClassInfoIndex index, final Field field, final String packageName) {
    return index.isAccessibleField(field.getDeclaringClass(), field, packageName);
  }

  public static Class<?> loadClass(final ClassLoader loader, final String typeName) {
    try {
      // initialize is false, so loading here does not run the class's static initializers.
      return Class.forName(typeName, false, loader);
    } catch (final ClassNotFoundException cause) {
      // The checked exception is rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(
          "Unable to find class '" + cause.getMessage() + ";", cause);
    }
  }

  public static MethodSignature toSignature(final TraceMember member) {
    assert member.kind.isExecutable()
        : String.format("Expected %s is executable", member);
    return MethodSignature.of(member.className, member.methodName, member.descriptor);
  }

  public static Bean.Scope scopeOf(int ordinal) {
    final Bean.Scope[] scopes = Bean.Scope.values();
    // Checked only with assertions enabled; otherwise an out-of-range ordinal fails as an
    // ArrayIndexOutOfBoundsException on the next line.
    assert ordinal >= 0 && ordinal < scopes.length : "Invalid scope ordinal: " + ordinal;
    return scopes[ordinal];
  }

  public static String stripProxySuffix(final String outputType) {
    int next;
    // Cuts at the first '$$': 'Foo$$Proxy$$1' gives 'Foo', while 'Foo$Inner' has no '$$' and is
    // returned unchanged.
    if ((next = outputType.indexOf("$$")) != -1) {
      return outputType.substring(0, next);
    } else {
      return outputType;
    }
  }
}
