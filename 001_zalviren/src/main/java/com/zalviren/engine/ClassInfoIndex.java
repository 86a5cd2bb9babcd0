package com.zalviren.engine;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public interface ClassInfoIndex extends ClassResolver {
  /**
   * ClasspathIndexImpl always returns a present value, falling back to an Unknown message for
   * unknown methods.
   */
  Optional<TestabilityMessage> testabilityMessage(MethodSignature methodSignature);

  Collection<String> findClasses(Predicate<String> p);

  Collection<NameAndDescriptor> methodsOf(String name);

  Set<NameAndDescriptor> observersOf(String name);

  Set<NameAndDescriptor> syntheticMethodsOf(String name);

  /*
   * Expand the set of classes with the transitive closure of classes
   * transitively reachable via methods from the list of given classes
   * up to 'depth' levels deep
   */
  Collection<String> closureOf(String startName, int depth);

  Map<NameAndDescriptor, String> settersOf(String name);

  Map<NameAndDescriptor, String> addersOf(String name);

  Map<NameAndDescriptor, String> gettersOf(String name);

  /**
   * Looked up by return type: the methods whose result is the named type, or an empty set when
   * none are known.
   */
  Set<MethodSignature> factoryMethodsOf(String name);

  Set<TypeInfo> findAssignable(String name, String callPackage);

  /** The classes (not interfaces) of the index that extend or implement the named type. */
  Set<String> subclassesOf(String name);

  Set<TypeInfo> findOverrides(String name, String method);

  Set<String> findAccessible(String name, String callerPackage);

  boolean isAccessibleClass(Class<?> type, String currentClass);

  boolean isAccessibleMethod(Executable m, String currentClass);

  boolean isAccessibleField(Class<?> type, Field field, String currentClass);

  int getClassAccess(String name);

  int getMethodAccess(MethodSignature methodSignature);
}
