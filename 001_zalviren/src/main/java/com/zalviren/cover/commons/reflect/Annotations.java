package com.zalviren.cover.commons.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.Collection;

/**
 * Checks for annotations given by name, so that annotation classes of the code under test (loaded
 * by another class loader, or absent here) are matched too.
 */
public final class Annotations {
  private Annotations() {}

  /** Whether the class carries the named annotation. */
  public static boolean hasAnnotation(Class<?> clazz, ClassName annotation) {
    return hasAnyAnnotation(clazz, java.util.List.of(annotation));
  }

  /** Whether the class carries any of the named annotations. */
  public static boolean hasAnyAnnotation(Class<?> clazz, Collection<ClassName> annotations) {
    return hasAny(clazz, annotations);
  }

  /** Whether the method or constructor carries any of the named annotations. */
  public static boolean hasAnyExecutableAnnotation(
      Executable executable, Collection<ClassName> annotations) {
    return hasAny(executable, annotations);
  }

  private static boolean hasAny(AnnotatedElement element, Collection<ClassName> annotations) {
    Annotation[] present = element.getAnnotations();
    return Arrays.stream(present)
        .map(annotation -> annotation.annotationType().getName())
        .anyMatch(name -> annotations.stream()
            .anyMatch(annotation -> annotation != null
                && name.equals(annotation.getBinaryClassName())));
  }
}
