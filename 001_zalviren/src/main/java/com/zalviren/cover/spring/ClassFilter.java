package com.zalviren.cover.spring;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.Annotations;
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
      return Optional.of(ClassNames.getPackageName(entityType.toClass()));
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
      final Bound[] bounds = bound.getSuperTypes();
      if (bounds != null) {
        queue.addAll(Arrays.asList(bounds));
      }
    }
    return Optional.empty();
  }

  public final boolean hasEntityAnnotation(Bound bound) {
    return Annotations.hasAnnotation(bound.toClass(), scanStrategy.entityAnnotation());
  }

  public final boolean hasCompatibleSuperType(Bound entityType) {
    return TypeHelper.containsAnyOf(entityType, Collections.singletonList(scanStrategy.compatibleSuperType()));
  }

  public final boolean hasAnyAnnotation(Class<?> clazz) {
    return Annotations.hasAnyAnnotation(clazz, scanStrategy.commonAnnotations());
  }

  /**
   * The entity annotation counts as a configuration annotation here.
   */
  public boolean hasConfigAnnotation(Class<?> clazz) {
    return Annotations.hasAnyAnnotation(
        clazz,
        Arrays.asList(
            scanStrategy.configurationAnnotation(),
            scanStrategy.entityAnnotation(),
            scanStrategy.additionalConfigurationAnnotation()));
  }

  public final boolean hasMarkerAnnotation(Class<?> clazz) {
    return Annotations.hasAnnotation(clazz, scanStrategy.markerAnnotation());
  }

  public boolean hasCustomAnnotation(Class<?> clazz) {
    return Annotations.hasAnnotation(clazz, scanStrategy.customAnnotation());
  }

  public boolean hasTestAnnotation(Class<?> clazz) {
    return Annotations.hasAnyAnnotation(
        clazz, Arrays.asList(scanStrategy.testAnnotation(), scanStrategy.additionalTestAnnotation()));
  }

  /**
   * Exact class name match; subclasses do not match.
   */
  public final boolean matchesClassName(Class<?> clazz) {
    return ClassName.fromClass(clazz).equals(scanStrategy.matchedClassName());
  }

  public final boolean hasRepositoryType(Bound bound) {
    return TypeHelper.containsAnyOf(bound, Collections.singletonList(scanStrategy.getDataRepository()));
  }

  /**
   * Generic parameters are erased before the supertype check.
   */
  public final boolean isOfKind(Class<?> clazz) {
    return TypeHelper.containsAnyOf(
        TypeTerms.eraseClassType(clazz).toBound(),
        Collections.singletonList(scanStrategy.kindType()));
  }

  public final boolean hasAnyMethodAnnotation(Class<?> clazz, Executable method) {
    // Method annotations are only inspected on classes that carry a test annotation.
    if (!hasTestAnnotation(clazz)) {
      return false;
    }
    return Annotations.hasAnyExecutableAnnotation(
        method,
        Arrays.asList(
            scanStrategy.firstMethodAnnotation(),
            scanStrategy.secondMethodAnnotation(),
            scanStrategy.thirdMethodAnnotation(),
            scanStrategy.fourthMethodAnnotation(),
            scanStrategy.fifthMethodAnnotation(),
            scanStrategy.sixthMethodAnnotation()));
  }
}
