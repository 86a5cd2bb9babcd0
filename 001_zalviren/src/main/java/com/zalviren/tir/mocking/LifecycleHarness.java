/*
 * Locates an optional test class and test base class for a target, then runs that test class's
 * JUnit 4 and JUnit 5 lifecycle methods by reflection. The constructor loads the test class
 * through the target's class loader and creates one instance of it. Every non-static before and
 * after method is then invoked on that instance. Callers run runBeforeMethods before the code
 * under test and runAfterMethods after it; with no test class, both do nothing. Static helpers
 * resolve a base class by naming convention.
 */
package com.zalviren.tir.mocking;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A utility for locating and running the user's test harness.
 *
 * <p>Provides methods to run methods annotated by JUnit.
 */
public class LifecycleHarness {
  private static final Logger logger = LogSupport.getLogger(LifecycleHarness.class);
  /**
   * Class loader of the target; annotation classes are loaded through it so they are the same
   * Class objects the test class refers to.
   */
  private final ClassLoader classLoader;

  /**
   * Null when the target has no test class name; then every lifecycle pass finds no methods.
   */
  @Nullable private final Class<?> testClass;
  @Nullable private final Object testInstance;

  /**
   * Apply java setup code to a test class.
   *
   * @param builder to update
   * @param argumentFlags of this instance
   */
  public static void applyTestBase(TestTirBuilder builder, ArgumentFlags argumentFlags) {
    builder.setClassUnderTest(
        findBaseClass(argumentFlags.getDefiningType(), builder.getSymbolTable()).orElse(null));
  }

  /**
   * Find the test base class for this type, if it exists.
   *
   * @param typeTerm to find the base for
   * @param provider of the relevant classes
   * @return the name of the base class, if it exists
   */
  public static Optional<ClassName> findBaseClass(ClassTypeTerm typeTerm, ClassLoaderProvider provider) {
    try {
      ClassTypeTerm root = typeTerm;
      // Walk out to the outermost enclosing type, so a nested type such as Outer.Inner looks up
      // the same base class as Outer.
      while (root.getEnclosingType() != null) {
        root = root.getEnclosingType();
      }
      // The base class name is the root type's string form plus a fixed suffix.
      String baseClassName = root + "DiffblueBase";
      // Initialize is false, so the lookup does not run static initializers; a missing class
      // yields an empty result rather than an error.
      Class<?> baseClass = Class.forName(baseClassName, false, provider.getClassLoader());
      logger.debug(
          String.format(
              "Found a test base class for %s: %s",
              typeTerm.getRawClass().getName(), baseClass.getName()));
      return Optional.of(ClassName.fromClass(baseClass));
    } catch (ClassNotFoundException ignored) {
      return Optional.empty();
    }
  }

  private static Object instantiate(Class<?> testClass) {
    try {
      // Only a no-argument constructor is used; setAccessible lets a private one be called too,
      // and any failure becomes a BaseException.
      Constructor<?> constructor = testClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (InstantiationException
        | IllegalAccessException
        | NoSuchMethodException
        | InvocationTargetException e) {
      throw new BaseException(
          new UnexpectedMessage("TODO better message"));
    }
  }

  /**
   * Construct this utility for this target.
   *
   * @param tir to initialize the setup calls for
   */
  public LifecycleHarness(Tir tir) {
    classLoader = tir.getTypeFactory().getClassLoader();
    Optional<Class<?>> clazz =
        tir.getClassInfo()
            .findTestClassName()
            .map(clsName -> tir.getTypeFactory().loadClass(clsName.getBinaryClassName()));
    testClass = clazz.orElse(null);
    // One instance is made here and shared by every non-static lifecycle call, so state set in a
    // before method is visible to the after methods.
    testInstance = clazz.map(LifecycleHarness::instantiate).orElse(null);
  }

  public final void runBeforeMethods() {
    // Superclass methods come first. The filter accepts a JUnit 5 method that is not private or a
    // JUnit 4 method that is public, then requires no parameters and a void return; this pass also
    // requires static, the next pass non-static.
    methodsOf(testClass, true)
        .filter(
            hasAnnotation("org.junit.jupiter.api.BeforeAll")
                .and(method -> !Modifier.isPrivate(method.getModifiers()))
                .or(
                    hasAnnotation("org.junit.BeforeClass")
                        .and(method -> Modifier.isPublic(method.getModifiers())))
                .and(method -> method.getParameterCount() == 0)
                .and(method -> method.getReturnType().equals(Void.TYPE))
                .and(method -> Modifier.isStatic(method.getModifiers())))
        .distinct()
        .forEach(this::invokeHarnessMethod);

    // Class-level setup has already run by this point, giving all-before then each-before order.
    methodsOf(testClass, true)
        .filter(
            hasAnnotation("org.junit.jupiter.api.BeforeEach")
                .and(method -> !Modifier.isPrivate(method.getModifiers()))
                .or(
                    hasAnnotation("org.junit.Before")
                        .and(method -> Modifier.isPublic(method.getModifiers())))
                .and(method -> method.getParameterCount() == 0)
                .and(method -> method.getReturnType().equals(Void.TYPE))
                .and(nonStatic()))
        .distinct()
        .forEach(this::invokeHarnessMethod);
  }

  public final void runAfterMethods() {
    // Subclass methods come first here, the reverse of setup, and per-test teardown runs before
    // class-level teardown.
    methodsOf(testClass, false)
        .filter(
            hasAnnotation("org.junit.jupiter.api.AfterEach")
                .and(method -> !Modifier.isPrivate(method.getModifiers()))
                .or(
                    hasAnnotation("org.junit.After")
                        .and(method -> Modifier.isPublic(method.getModifiers())))
                .and(method -> method.getParameterCount() == 0)
                .and(method -> method.getReturnType().equals(Void.TYPE))
                .and(nonStatic()))
        .distinct()
        .forEach(this::invokeHarnessMethod);

    methodsOf(testClass, false)
        .filter(
            hasAnnotation("org.junit.AfterClass")
                .and(method -> Modifier.isPublic(method.getModifiers()))
                .or(
                    hasAnnotation("org.junit.jupiter.api.AfterAll")
                        .and(method -> !Modifier.isPrivate(method.getModifiers())))
                .and(method -> method.getParameterCount() == 0)
                .and(method -> method.getReturnType().equals(Void.TYPE))
                .and(method -> Modifier.isStatic(method.getModifiers())))
        .distinct()
        .forEach(this::invokeHarnessMethod);
  }

  private Predicate<Method> nonStatic() {
    // Casting the lambda to Predicate gives it a type, so negate can be called on it.
    return ((Predicate<Method>) method -> Modifier.isStatic(method.getModifiers())).negate();
  }

  private Predicate<Method> hasAnnotation(String annotationName) {
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Annotation> annotationClass =
          (Class<? extends Annotation>) classLoader.loadClass(annotationName);
      // An annotation class not visible to the target loader gives a predicate that matches
      // nothing, so that JUnit version's methods are skipped.
      return method -> method.isAnnotationPresent(annotationClass);
    } catch (ClassNotFoundException ignored) {
      return method -> false;
    }
  }

  private void invokeHarnessMethod(Method method) {
    try {
      method.setAccessible(true);
      // Static methods get a null receiver and instance methods run on the shared test instance.
      // An exception from the method is wrapped and thrown, which stops forEach, so later methods
      // in the pass do not run.
      method.invoke(nonStatic().test(method) ? testInstance : null);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new BaseException(
          new UnexpectedMessage(
              "Failed to invoke custom harness method: "
                  + MethodSignature.fromExecutable(method)
                      .format(MethodSignature.Qualification.SIMPLY_QUALIFIED),
              e));
    }
  }

  /** Declared methods of the class hierarchy, superclasses first or last. */
  private Stream<Method> methodsOf(@Nullable Class<?> clazz, boolean superFirst) {
    // Recursion ends at null or Object, so Object's own methods are never streamed. For class C
    // extends B, superFirst true yields B's methods then C's, and false yields C's then B's.
    return clazz == null || Object.class.equals(clazz)
        ? Stream.empty()
        : superFirst
            ? Stream.concat(
                methodsOf(clazz.getSuperclass(), true),
                ReflectionUtils.getDeclaredMethodsSorted(clazz).stream())
            : Stream.concat(
                ReflectionUtils.getDeclaredMethodsSorted(clazz).stream(),
                methodsOf(clazz.getSuperclass(), false));
  }
}
