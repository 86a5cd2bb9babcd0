package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.configuration.Configuration;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Annotation matching and search tool
 *
 * <p>This utility is able to locate and fetch annotation metadata from methods and parameters
 * within class hierarchy.
 */
public class AnnotationFinder {

  /**
   * Configure.
   *
   * @param configuration a configuration context used for dependency injection.
   */
  public AnnotationFinder(Configuration configuration) {
    // The same Configuration is kept by reference, not copied.
    this.configuration = configuration;
  }

  /**
   * Private constructor. Use {@link #AnnotationFinder(Configuration)} to obtain the instance.
   */
  private AnnotationFinder() {}

  /**
   * Matches prefixed name.
   *
   * <p>Determine if the {@code name} starts with one of the prefixes followed by an upper case
   * letter, as in Java Bean style names such as {@code getValue}.
   *
   * @param name the name of method or constructor that is to be tested.
   * @param prefixList one or more prefixes.
   * @return {@code true } if There is match.
   */
  public static boolean matchesPrefixedName(String name, String... prefixList) {
    // Examples: "getValue" matches the prefix "get", but "get" and "getter" do not. An empty
    // prefix list never matches. An empty prefix matches any name that starts with an upper case
    // letter.
    return Arrays.stream(prefixList)
        .anyMatch(
            prefix -> {
              if (name.length() < prefix.length() + 1 || !name.startsWith(prefix)) {
                // name cannot be matching if it is shorter than prefix, there is no space for
                // separator
                return false;
              }
              // the prefix must be followed by an upper case letter
              return Character.isUpperCase(name.charAt(prefix.length()));
            });
  }

  /**
   * Gets parameter annotations with inherited.
   *
   * <p>Because JVM does not support {@code @Inherited} annotations for methods and parameters. This
   * extension can try finding the parameter annotations in the declaring class and all base classes
   * (including interfaces).
   *
   * @param executable the executable reference.
   * @param index the index of parameter to examine.
   * @return list of annotations.
   */
  public static List<Annotation> getParameterAnnotationsWithInherited(
      Executable executable, int index) {

    // index must be below the parameter count, or an ArrayIndexOutOfBoundsException is thrown. The
    // executable's own annotations come first, then each supertype's in turn. The same annotation
    // found on several levels appears once per level.
    final List<Annotation> result =
        new ArrayList<>(Arrays.asList(executable.getParameterAnnotations()[index]));

    // search in interfaces first.
    for (Class<?> klass :
        Stream.concat(
                    ReflectionUtils.getInterfacesSorted(executable.getDeclaringClass()).stream(),
                    Stream.of(executable.getDeclaringClass().getSuperclass()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
            /* filter to remove nulls */ ) {
      // A supertype with no matching member ends that branch quietly. For constructors only a
      // public constructor of the supertype is considered. The recursion stops where no interfaces
      // remain and the superclass is null.
      try {
        // recursion into the matching member of the supertype
        result.addAll(
            getParameterAnnotationsWithInherited(
                executable instanceof Method
                    ? klass.getDeclaredMethod(executable.getName(), executable.getParameterTypes())
                    : klass.getConstructor(executable.getParameterTypes()),
                index));
      } catch (NoSuchMethodException ignored) {
      }
    }

    return result;
  }

  /**
   * Gets sorted parameter annotations.
   *
   * <p>Collect all parameter annotations ordered by annotation type name.
   *
   * @param method the method reference
   * @param index index of parameter
   * @return list of method annotations in order
   */
  public static List<Annotation> getSortedParameterAnnotations(Method method, int index) {
    // Sorting by the annotation type's full name gives a stable order. Only annotations declared
    // on this method are included.
    return Arrays.stream(method.getParameterAnnotations()[index])
        .sorted(Comparator.comparing(a -> a.annotationType().getName()))
        .collect(Collectors.toList());
  }

  /** Holds the instance of {@link com.zalviren.cover.commons.configuration.Configuration}. */
  public Configuration configuration;

  public String tag;

  public String label;

  @Nullable public String overrideValue;
}
