/*
 * Maps the names of a class's own methods that carry one particular annotation to their return
 * types. The annotation is matched by the class name that the scan strategy supplies. All of this
 * happens in one pass over the methods.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the return types of methods carrying the scanned annotation.
 */
public final class AnnotatedMethodCollector {
  /**
   * Keys keep the order in which methods were visited. An overloaded name keeps its first position
   * but holds the return type of the last matching overload.
   */
  Map<String, Class<?>> returnTypes = new LinkedHashMap<>();

  public static AnnotatedMethodCollector scan(final Class<?> cls) {
    final AnnotatedMethodCollector collector =
            new AnnotatedMethodCollector();

    for (final Method method: ReflectionUtils.getDeclaredMethodsSorted(cls)) {
      // getDeclaredAnnotations leaves out inherited annotations, so only annotations placed
      // directly on the method count. Comparing by class name instead of by Class object lets
      // matches work across class loaders.
      final boolean hasScannedAnnotation =
              Arrays.stream(method.getDeclaredAnnotations())
                      .anyMatch(annotation -> ClassName.fromClass(annotation.annotationType()).equals(ScanStrategy.INSTANCE.getBean()));
      if (hasScannedAnnotation) {
        collector.returnTypes.put(method.getName(), method.getReturnType());
      }
    }

    return collector;
  }
}
