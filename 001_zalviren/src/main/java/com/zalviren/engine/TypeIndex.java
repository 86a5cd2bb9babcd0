package com.zalviren.engine;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.classinfo.visibility.VisibilityChecker;
import com.zalviren.cover.commons.function.Memoizer;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * This internal class manages classes with a need to query which types may be related to another.
 * This is much more efficient to do in bulk.
 *
 * <p>Some of that bulk work depends on what type hierarchy is available at the time(s) the data is
 * created.
 */
final class TypeIndex implements ReleasableCloseable {
  private final MemoizingMap<String, Set<TypeInfo>> assignableCache = new MemoizingMap<>();
  private final MemoizingMap<String, Set<TypeInfo>> overrideCache = new MemoizingMap<>();
  private final MemoizingMap<String, Set<String>> accessibleCache = new MemoizingMap<>();
  private final ClasspathIndexImpl classes;
  private final VisibilityChecker accessChecker;
  private final ClassLoaderSource hierarchy;

  public TypeIndex(
      ClasspathIndexImpl classes,
      VisibilityChecker accessChecker,
      ClassLoaderSource hierarchy) {
    this.classes = classes;
    this.accessChecker = accessChecker;
    this.hierarchy = hierarchy;
  }

  /** Finds assignable supertypes of a given class observable from another.
   *
   * <p>To be assignable, a type requires package or public constructors or a
   * subclass, must be neither an interface, abstract nor private, and must be
   * either a public member (then also with public constructors, in the same package
   * or with a subclass) or a non-private member in the same package.
   *
   * @param typename type to find supertypes for
   * @param className name of another class, to test visibility from
   * @return the set of assignable supertypes, empty
   *     if {@code typename} refers to a missing class.
   */
  final Set<TypeInfo> findAssignable(String typename, String className) {
    return assignableCache.getOrCompute(typename + "@" + className, k -> collectMatching(
        typename, e -> {
          String name = e.name;
          boolean isPackage = VisibilityChecker.isDirectPackageMember(name, className);
          ClassInformation nameInfo = classes.classInfoFor(name);
          // Memoized so the subclass lookup runs at most once per candidate. Because ||
          // short-circuits, it runs only when neither constructor flag is set.
          Supplier<Boolean> hasInstantiableSubClass =
              Memoizer.memoize(() -> !classes.subclassesOf(name).isEmpty());
          boolean isInstantiable =
              nameInfo.hasPackageConstructors
              || nameInfo.hasPublicConstructors
              || hasInstantiableSubClass.get();
          // One mask test rejects interface, abstract and private classes together.
          boolean isAbstract =
              (nameInfo.modifiers & (Modifier.INTERFACE | Modifier.ABSTRACT | Modifier.PRIVATE)) != 0;
          if (isInstantiable && !isAbstract) {
            // A public member also needs public constructors, the same direct package, or a
            // subclass. A non-public member needs the same package and must not be private.
            if (accessChecker.isPublicMember(nameInfo)) {
              if (nameInfo.hasPublicConstructors || isPackage || hasInstantiableSubClass.get()) {
                return true;
              }
            } else if (isPackage && accessChecker.isNotPrivateMember(nameInfo)) {
              return true;
            }
          }
          return false;
        }));
  }
  
  /** Finds overriding subtypes of a given class observable from another.
   *
   * <p>To be an override, a type must not be private and must be either a public
   * member or a non-private member in the same package.
   *
   * @param typename type to find subtypes for
   * @param className name of another class, to test visibility from
   * @return the set of overriding subtypes, empty
   *     if {@code typename} refers to a missing class.
   */
  final Set<TypeInfo> findOverrides(String typename, String className) {
    // Unlike findAssignable, constructors and abstractness do not matter here; only privacy and
    // visibility from className are checked.
    return overrideCache.getOrCompute(typename + "@" + className, k -> collectMatching(
        typename, e -> {
          ClassInformation info = e.info;
          boolean isPackage = VisibilityChecker.isDirectPackageMember(e.name, className);
          int modifiers = info.modifiers;
          if ((modifiers & Modifier.PRIVATE) == 0) {
            if (accessChecker.isPublicMember(info)) {
              return true;
            } else if (isPackage && accessChecker.isNotPrivateMember(info)) {
              return true;
            }
          }
          return false;
        }));
  }

  /** Finds a type and its supertypes that match a predicate.
   *
   * @param typename type to find supertypes for
   * @param predicate to match supertype candidates against
   * @return the set of matching types, empty
   *      if {@code typename} refers to a missing class.
   */
  private Set<TypeInfo> collectMatching(
      String typename,
      Predicate<TypeInfo>  predicate) {
    // A missing root class yields an empty set without walking supertypes. The type itself is
    // tested along with its supertypes. Non-instrumentable names are dropped before lookup, and
    // supertypes without class info are dropped through the Optional filter.
    return classes.classInfoFor(typename) == null
         ? Collections.emptySet()
         : Stream.concat(Stream.of(typename), hierarchy.superTypesOf(typename))
               .filter(e -> ReflectionUtils.isInstrumentable(e))
               .map(s -> Optional.ofNullable(classes.classInfoFor(s)).map(info -> new TypeInfo(s, info)))
               .filter(Optional::isPresent)
               .map(Optional::get)
               .filter(predicate)
               .collect(CollectorUtils.toSet());
  }

  /**
   * Finds the types that are accessible from another.
   *
   * <p>To be accessible, a type must not be private and must satisfy
   * {@code accessChecker.isPublicClass(name)} or
   * {@code accessChecker.isNotPrivateClass(name)} while in the same package.
   *
   * @param typename type to find supertypes for
   * @param className name of another class, to test visibility from
   * @return the set of accessible types, empty
   *     if {@code typename} refers to a missing class.
   */
  public final Set<String> findAccessible(String typename, String className) {
    return accessibleCache.getOrCompute(typename + "@" + className, k -> {
      // Existence is checked through the hierarchy rather than classInfo, and the result holds
      // plain names, not entries.
      if (!hierarchy.exists(typename)) {
        return Collections.emptySet();
      } else {
        return Stream.concat(Stream.of(typename), hierarchy.superTypesOf(typename))
            .filter(e -> ReflectionUtils.isInstrumentable(e))
            .filter(e -> {
              final boolean isSamePackage = VisibilityChecker.isDirectPackageMember(e, className);
              // Modifiers come from the hierarchy, not from class info as in the other finders.
              final int modifiers = hierarchy.modifiersOf(e);
              if ((modifiers & Modifier.PRIVATE) == 0) {
                // private types are never accessible
                if (accessChecker.isPublicClass(e)) {
                  return true;
                } else if (isSamePackage && accessChecker.isNotPrivateClass(e)) {
                  return true;
                }
              }
              return false;
            })
            .collect(CollectorUtils.toSet());
      }
    });
  }

  /** Discard bulk-queryable type data for garbage collection.
   *
   * @return the number of top entries discarded from {@code this}.
   */
  @Override
  public final int releaseAll() {
    // Releases all three caches and both collaborators, summing their counts. For example, 2
    // assignable keys, 3 accessible keys and nothing else held returns 5.
    return accessChecker.releaseAll() + assignableCache.releaseAll() + overrideCache.releaseAll()
        + hierarchy.releaseAll() + accessibleCache.releaseAll();
  }
}
