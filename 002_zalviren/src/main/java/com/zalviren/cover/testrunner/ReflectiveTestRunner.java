/*
 * Runs a single named method without a test framework. It finds the method by name, creates an
 * instance through the no-argument declared constructor, and invokes the method with no arguments.
 * Lookup and construction problems are returned as one-element lists, an exception from the
 * invoked method is wrapped in BaseException with TestRunnerMessage and thrown, and an empty list
 * means the call completed.
 */
package com.zalviren.cover.testrunner;

import com.zalviren.cover.commons.reflect.Reflection;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.internalexception.TestRunnerMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Runs a test method by reflection, without a test framework.
 */
public class ReflectiveTestRunner extends TestRunner {
  private static final Logger LOG = LogSupport.getLogger(ReflectiveTestRunner.class);

  public ReflectiveTestRunner(ClassLoader loader) {
    super(loader);
  }

  @Override
  public final List<Throwable> runTests(final Class cls, final String methodName) {
    // When several methods share the name, a warning is logged and the last match in getAllMethods
    // order is used.
    Method found = null;
    for (final Method method : Reflection.getAllMethods(cls)) {
      if (method.getName().equals(methodName)) {
        if (found != null) {
          LOG.warn("Name " + methodName + " matches more than one method.");
        }
        found = method;
      }
    }
    if (found == null) {
      return Collections.<Throwable>singletonList(new NoSuchMethodException(methodName));
    }
    try {
      for (final Field field : Reflection.getAllFields(cls)) {
        field.setAccessible(true);
      }
      // A class without a no-argument constructor throws NoSuchMethodException here, which the
      // outer catch returns as a one-element list.
      final Constructor<?> ctor = cls.getDeclaredConstructor();
      ctor.setAccessible(true);
      final Object instance;
      try {
        // An exception thrown inside the constructor arrives as InvocationTargetException and is
        // returned as is.
        instance = ctor.newInstance();
      } catch (IllegalAccessException | InvocationTargetException | NoClassDefFoundError ex) {
        return Collections.<Throwable>singletonList(ex);
      }
      found.setAccessible(true);
      try {
        found.invoke(instance);
      } catch (InvocationTargetException e) {
        // A failure inside the test itself is thrown, not returned, so callers must handle
        // BaseException to see it.
        throw new BaseException(new TestRunnerMessage(e));
      } catch (Exception e) {
        throw new BaseException(new TestRunnerMessage(e));
      }
    } catch (InstantiationException | NoSuchMethodException ex) {
      return Collections.<Throwable>singletonList(ex);
    }
    return new ArrayList<Throwable>();
  }
}
