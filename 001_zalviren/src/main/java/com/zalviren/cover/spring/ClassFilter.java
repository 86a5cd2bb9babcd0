package com.zalviren.cover.spring;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.model.TypeInformation;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Executable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Annotation and type checks driven entirely by a ScanStrategy, so the same checks apply to
 * whatever names the strategy supplies.
 */
public class ClassFilter {

  private ScanStrategy scanStrategy;

  public ClassFilter() {
    this.scanStrategy = ScanStrategy.INSTANCE;
  }

  public ClassFilter(ScanStrategy strategy) {
    this.scanStrategy = strategy;
  }

  /**
   * The name of the package of a repository entity.
   *
   * @param springRepositoryType the type of a repository
   * @return the package of the first type argument of the repository type, or {@link
   *     Optional#empty()} if it has no type information or no type arguments
   */
  public Optional<String> getRepositoryEntityPackage(Bound springRepositoryType) {
    // Precondition: the raw type must be the strategy's repository type. This is only checked when
    // assertions are enabled.
    assert scanStrategy.getDataRepository().getQualifiedClassName().equals(springRepositoryType.getRawClassName().getQualifiedClassName())
        : "springRepositoryType should be: " + scanStrategy.getDataRepository().getQualifiedClassName()
        + " but was: " + springRepositoryType.getRawClassName().getQualifiedClassName();
    TypeInformation typeInformation = springRepositoryType.getTypeInformation();
    if (typeInformation == null) {
      return Optional.empty();
    }
    Bound[] typeArguments = typeInformation.getTypeArguments();
    if (ArrayUtils.isNotEmpty(typeArguments)) {
      // The first type argument is taken as the entity; for arguments [a.b.Owner, Integer] this
      // returns "a.b".
      Bound entityType = typeArguments[0];
      return Optional.of(ClassNames.getPackageName(entityType.getRawClass()));
    }
    return Optional.empty();
  }

  /** Finds the repository type among the given bound and its super types, breadth first. */
  public final Optional<Bound> findBoundOfRepositoryType(Bound bound) {
    // add() appends at the tail and pop() takes from the head, giving first-in-first-out order, so
    // the nearest matching supertype wins.
    final Deque<Bound> queue = new ArrayDeque<>();
    queue.add(bound);
    while (!queue.isEmpty()) {
      bound = queue.pop();
      if (bound.getRawClassName().equals(scanStrategy.getDataRepository())) {
        return Optional.of(bound);
      }
      final Bound[] bounds = bound.getUpperBounds();
      if (bounds != null) {
        queue.addAll(Arrays.asList(bounds));
      }
    }
    return Optional.empty();
  }

  public final boolean hasEntityAnnotation(Bound bound) {
    return ReflectionUtils2.hasAnnotation(bound.getRawClass(), scanStrategy.getEntityScan());
  }

  public final boolean hasCompatibleSuperType(Bound entityType) {
    return TypeHelper.containsAnyOf(entityType, Collections.singletonList(scanStrategy.getDataRepository()));
  }

  public final boolean isComponent(Class<?> clazz) {
    return ReflectionUtils2.hasAnyAnnotation(clazz, Arrays.asList(scanStrategy.getComponent(), scanStrategy.getService(),
        scanStrategy.getStereotypeRepository(), scanStrategy.getController(),
        scanStrategy.getRestController(), scanStrategy.getConfiguration()));
  }

  /**
   * The entity annotation counts as a configuration annotation here.
   */
  public boolean hasConfigAnnotation(Class<?> clazz) {
    return ReflectionUtils2.hasAnyAnnotation(
        clazz,
        Arrays.asList(
            scanStrategy.getConfiguration(),
            scanStrategy.getEntityScan(),
            scanStrategy.getEnableAutoConfiguration()));
  }

  public final boolean hasMarkerAnnotation(Class<?> clazz) {
    return ReflectionUtils2.hasAnnotation(clazz, scanStrategy.getSpringBootApplication());
  }

  public boolean hasCustomAnnotation(Class<?> clazz) {
    return ReflectionUtils2.hasAnnotation(clazz, scanStrategy.getConfigurationProperties());
  }

  public boolean isController(Class<?> clazz) {
    return ReflectionUtils2.hasAnyAnnotation(
        clazz, Arrays.asList(scanStrategy.getController(), scanStrategy.getRestController()));
  }

  /**
   * Exact class name match; subclasses do not match.
   */
  public final boolean matchesClassName(Class<?> clazz) {
    return ClassName.fromClass(clazz).equals(scanStrategy.getSpringBootApplication());
  }

  public final boolean hasRepositoryType(Bound bound) {
    return TypeHelper.containsAnyOf(bound, Collections.singletonList(scanStrategy.getDataRepository()));
  }

  /**
   * Generic parameters are erased before the supertype check.
   */
  public final boolean isValidator(Class<?> clazz) {
    return TypeHelper.containsAnyOf(
        TypeTerms.eraseClassType(clazz).toRuntimeType(),
        Collections.singletonList(scanStrategy.getValidator()));
  }

  public final boolean isRequestHandler(Class<?> clazz, Executable method) {
    // Method annotations are only inspected on classes that carry a controller annotation.
    if (!isController(clazz)) {
      return false;
    }
    return ReflectionUtils2.hasAnyAnnotation(
        method,
        Arrays.asList(
            scanStrategy.getRequestMapping(),
            scanStrategy.getGetMapping(),
            scanStrategy.getPostMapping(),
            scanStrategy.getPutMapping(),
            scanStrategy.getDeleteMapping(),
            scanStrategy.getPatchMapping()));
  }

  /** Whether the class belongs to the Spring library itself, which tests neither cover nor mock. */
  public final boolean isExcluded(Class<?> clazz) {
    return clazz.getName().startsWith(scanStrategy.getRootPackage() + ".");
  }

  /**
   * Whether a mock can't stand in for a value of the class: primitives, arrays and the Spring
   * application context, which the test context provides.
   */
  public final boolean isUnmockable(Class<?> clazz) {
    return clazz.isPrimitive() || clazz.isArray()
        || ClassName.fromClass(clazz).equals(scanStrategy.getApplicationContext());
  }

  /**
   * Whether a value of the type can't safely be built in a test: a Spring infrastructure type
   * (context aware, object post-processor) is mocked instead.
   */
  public final boolean isUnsafe(Bound bound) {
    return TypeHelper.containsAnyOf(bound,
        Arrays.asList(scanStrategy.getServletContextAware(), scanStrategy.getObjectPostProcessor()));
  }

  /** Whether the type is a Spring Data repository, which a test always mocks. */
  public final boolean needsMock(Bound bound) {
    return hasRepositoryType(bound);
  }

  /** Whether the class is a configuration class, for which the strict mocking rules relax. */
  public final boolean isRelaxed(Class<?> clazz) {
    return hasConfigAnnotation(clazz);
  }
}
