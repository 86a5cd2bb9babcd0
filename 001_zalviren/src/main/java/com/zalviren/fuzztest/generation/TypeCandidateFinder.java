/*
 * Proposes implementation types for a requested type, each wrapped in a RankedValue. Starting
 * class names come from the instanceof and cast classes recorded for the spec's context, or else
 * from the requested type's raw class. Each name is expanded into subclass names from the
 * ClassInfoIndex. Those names are kept only if they are also implementations of the requested type
 * and are instrumentable, then loaded and resolved into descriptors. provide keeps only candidates
 * whose subtype constraint against the requested type the Unifier can solve; provideAll skips that
 * check.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.generators.FieldValueSpec;
import com.zalviren.fuzztest.generators.RankedValue;
import com.zalviren.fuzztest.generators.ValueProvider;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.SubtypeConstraint;
import com.zalviren.tir.types.unification.Unifier;
import com.zalviren.tir.types.term.ArrayTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Produces candidate types that implement the given type requirement. Candidate class names come
 * from the recorded {@code instanceof} and cast classes, or else from the requested type itself,
 * and are ranked in the order in which they are found.
 */
public class TypeCandidateFinder implements ValueProvider {

  private static final Logger logger = LogSupport.getLogger(TypeCandidateFinder.class);

  private final ValueStore valueStore;
  private final ClassInfoIndex implementationIndex;
  private final ClassLoaderProvider typeLoader;
  /**
   * Rank given to the first type resolved for each starting class name; each following type is one
   * lower.
   */
  private final int startRank;
  /**
   * Upper bound on the number of names findImplementationNames returns for one class, known
   * classes included.
   */
  private final int maxNames;

  /**
   * Creates an instance of {@code TypeCandidateFinder}.
   *
   * @param valueStore the previously recorded values.
   * @param implementationIndex supplies implementation candidate names supplied by the source code.
   * @param typeLoader the source of loaded classes.
   */
  public TypeCandidateFinder(
      ValueStore valueStore,
      ClassInfoIndex implementationIndex,
      ClassLoaderProvider typeLoader,
      int startRank,
      int maxNames) {
    this.valueStore = valueStore;
    this.implementationIndex = implementationIndex;
    this.typeLoader = typeLoader;
    this.startRank = startRank;
    this.maxNames = maxNames;
  }

  @Override
  public final List<RankedValue> provide(TypeDescriptor2 type, FieldValueSpec spec) {
    // Constant types, arrays and final classes get no candidates at all.
    if (isExcluded(type)) {
      return Collections.emptyList();
    }
    return collectTypeNames(type, spec).stream()
        .flatMap(
            className -> findCandidatesFor(type, className, spec).stream()
                .filter(
                    rankedValue -> {
                      TypeDescriptor2 value = rankedValue.value;
                      // A fresh Unifier is built for each candidate, so constraints from one
                      // candidate never affect the solution for another.
                      SubtypeConstraint constraint = new SubtypeConstraint(value, type);
                      Unifier unifier =
                          new Unifier(implementationIndex, typeLoader.getClassLoader());
                      unifier.add(constraint);
                      return unifier.solve().isPresent();
                    }))
        .collect(Collectors.toList());
  }

  @Override
  public final List<RankedValue> provideAll(TypeDescriptor2 type, FieldValueSpec spec) {
    if (isExcluded(type)) {
      return Collections.emptyList();
    }
    return collectTypeNames(type, spec).stream()
        .flatMap(className -> findCandidatesFor(type, className, spec).stream())
        .collect(Collectors.toList());
  }

  private List<String> collectTypeNames(TypeDescriptor2 type, FieldValueSpec spec) {
    List<String> classNames;
    Runtime.RecordedValues recordedValues = valueStore.getValues(spec.getContext());
    // If the type has no raw class, the fallback list is empty and both provide methods return
    // empty. Otherwise distinct keeps recorded names in first-seen order.
    if (recordedValues == null || recordedValues.instanceOfOrCastClasses.isEmpty()) {
      classNames =
          type.getOptionalRawClass().map(Class::getName).stream()
              .collect(Collectors.toList());
    } else {
      classNames =
          recordedValues.instanceOfOrCastClasses.stream().distinct().collect(Collectors.toList());
    }
    return classNames;
  }

  private static boolean isExcluded(TypeDescriptor2 type) {
    return TypeTerms.isConstantType(type)
        || type instanceof ArrayTypeTerm
        || TypeTerms.isFinalClass(type);
  }

  private List<RankedValue> findCandidatesFor(
      TypeDescriptor2 type, String className, FieldValueSpec spec) {
    // A subclass of the starting class survives only if it also appears in the requested type's
    // own implementation list, unless the requested type is Object. That list is recomputed for
    // every candidate and is capped at maxNames, so a real implementation ranked beyond the cap is
    // dropped.
    List<String> candidateNames =
        findImplementationNames(ClassNames.toDottedName(className), spec.getDisplayName()).stream()
            .filter(
                candidate -> {
                  String displayName = spec.getDisplayName();
                  if (type.equals(TypeTerms.objectType)) {
                    return true;
                  }
                  return findImplementationNames(
                              ClassNames.toDottedName(TypeTerms.getClassName(type)),
                              displayName)
                      .contains(candidate);
                })
            .filter(ReflectionUtils::isInstrumentable)
            .collect(Collectors.toList());
    List<TypeDescriptor2> resolvedTypes = new ArrayList<>();
    for (String candidateName : candidateNames) {
      List<TypeDescriptor2> typesFromDefinition;
      // Resolution against the requested type is tried first. Only when it gives nothing does the
      // spec's type reference, which may be null, get a second attempt through resolveTypes.
      if ((typesFromDefinition = resolveExactType(candidateName, type)).size() > 0) {
        resolvedTypes.addAll(typesFromDefinition);
      } else {
        TypeDescriptor2 typeInterface = spec.getTypeRef();
        List<TypeDescriptor2> typeDescriptors = resolveTypes(candidateName, typeInterface);
        resolvedTypes.addAll(typeDescriptors);
      }
    }
    return toCandidates(resolvedTypes);
  }

  private List<RankedValue> toCandidates(List<TypeDescriptor2> types) {
    // The counter restarts on each call, so each starting class name begins again at startRank.
    // For example, startRank 10 with three types gives 10, 9 and 8, and equal ranks can occur
    // across starting names.
    int rank = startRank;
    List<RankedValue> rankedValues = new ArrayList<>();
    for (TypeDescriptor2 type : types) {
      RankedValue rankedValue = new RankedValue(type, rank--, this);
      rankedValues.add(rankedValue);
    }
    return rankedValues;
  }

  private List<TypeDescriptor2> resolveTypes(
      String candidateName, @Nullable TypeDescriptor2 typeInterface) {
    try {
      Class<?> candidate = typeLoader.loadClass(candidateName);
      // A candidate with no type parameters needs no reference type; its erased class type is
      // returned at once.
      if (candidate.getTypeParameters().length == 0) {
        return Collections.singletonList(TypeTerms.eraseClassType(candidate));
      }
      List<TypeDescriptor2> list;
      // A reference type is unusable when it is null, not generic, or has a different number of
      // type parameters from the candidate. In that case the candidate is resolved against its own
      // raw descriptor, and a null result gives an empty list.
      if (typeInterface == null
          || typeInterface.getOptionalRawClass().map(c -> c.getTypeParameters().length).orElse(0)
              == 0
          || typeInterface.getOptionalRawClass().get().getTypeParameters().length
              != candidate.getTypeParameters().length) {
        TypeDescriptor2 erasure;
        if ((erasure =
                TypeTerms.resolveSupertype(
                    candidate, TypeDescriptor2.of(candidate, false)))
            == null) {
          list = Collections.emptyList();
        } else {
          list = Collections.singletonList(erasure);
        }
      } else {
        ArrayList<TypeDescriptor2> types;
        // list and types are the same ArrayList, so the additions below end up in the returned
        // list.
        list =
            types =
                new ArrayList<>();
        TypeDescriptor2 copy = TypeTerms.resolveSupertype(candidate, typeInterface);
        Optional.ofNullable(copy)
            .ifPresent(
                resolved -> {
                  types.add(resolved);
                });
        // When the reference names a different class than the candidate, a second resolution
        // against the candidate's raw form is appended, so a generic candidate can yield up to two
        // descriptors.
        if (!TypeTerms.getSimpleName(typeInterface).equals(candidate.getName())) {
          TypeDescriptor2 raw = TypeDescriptor2.of(candidate, false);
          TypeDescriptor2 sup = TypeTerms.resolveSupertype(candidate, raw);
          Optional.ofNullable(sup)
              .ifPresent(
                  resolved -> {
                    types.add(resolved);
                  });
        }
      }
      return list;
    } catch (BaseException | NoClassDefFoundError ex) {
      return Collections.emptyList();
    }
  }

  private List<TypeDescriptor2> resolveExactType(
      String candidateName, TypeDescriptor2 typeInterface) {
    try {
      Class<?> candidate = typeLoader.loadClass(candidateName);
      TypeDescriptor2 implementingType;
      if ((implementingType =
              TypeTerms.resolveSupertype(candidate, typeInterface))
          != null) {
        return Collections.singletonList(implementingType);
      }
      return Collections.emptyList();
    } catch (BaseException | NoClassDefFoundError ex) {
      return Collections.emptyList();
    }
  }

  /**
   * Lists implementation names for a class: well-known classes first, then the others ordered by
   * package proximity and naming conventions.
   */
  private List<String> findImplementationNames(String className, String displayName) {
    return SafeExecutor.run(
        () -> {
          Set<String> resolvedNames =
              implementationIndex.subclassesOf(className);
          // A class with no recorded subclasses yields no names, and the sorting below is skipped.
          if (resolvedNames.isEmpty()) {
            return Collections.emptyList();
          }
          List<String> sortedNames = new ArrayList<>(maxNames);
          // Known classes that are among the subclasses come first, in the order of knownClasses,
          // up to maxNames.
          knownClasses.stream()
              .map(Class::getName)
              .filter(resolvedNames::contains)
              .limit(maxNames)
              .forEach(sortedNames::add);
          // Every known class name is excluded here, so the ones added above never appear twice.
          resolvedNames.stream()
              .filter(
                  n -> {
                    if (!commonClassNames.contains(n)) {
                      return true;
                    }
                    return false;
                  })
              .sorted(
                  prefixFirst(ClassNames.getPackageName(className) + ".")
                      .thenComparing(prefixFirst(displayName + "."))
                      .thenComparing(containsFirst("Default"))
                      .thenComparing(containsFirst("Impl"))
                      .thenComparing(Comparator.naturalOrder()))
              .limit(maxNames - sortedNames.size())
              .forEach(sortedNames::add);
          return sortedNames;
        },
        AbsorbLinkageErrors::run,
        Collections.emptyList());
  }

  /**
   * Holds the names of knownClasses, filled in the static block, so the second pass can skip names
   * already handled by the first.
   */
  private static final Set<String> commonClassNames;
  private static List<Class<?>> knownClasses;

  /**
   * A matching name maps to 0 and any other to 1, so matches sort first and ties fall through to
   * the next comparator; containsFirst works the same way for substrings.
   */
  private static Comparator<String> prefixFirst(String s) {
    return Comparator.comparingInt(x -> x.startsWith(s) ? 0 : 1);
  }

  private static Comparator<String> containsFirst(String s) {
    return Comparator.comparingInt(x -> x.contains(s) ? 0 : 1);
  }

  static {
    Class<?>[] knownClassArray =
        new Class<?>[] {
          String.class,
          StringBuilder.class,
          Integer.class,
          ArrayList.class,
          LinkedList.class,
          HashSet.class,
          TreeSet.class,
          HashMap.class,
          TreeMap.class,
          Hashtable.class,
          ArrayBlockingQueue.class,
          ByteArrayInputStream.class,
          ByteArrayOutputStream.class,
          StringReader.class,
          StringWriter.class,
          AbstractMap.SimpleEntry.class,
          SimpleDateFormat.class,
          DecimalFormat.class,
          IOException.class,
          IllegalStateException.class,
          OutOfMemoryError.class
        };
    // knownClasses must be assigned before commonClassNames, because the name set is derived from
    // it.
    knownClasses = Collections.unmodifiableList(Arrays.asList(knownClassArray));
    commonClassNames =
        knownClasses.stream().map(Class::getName).collect(CollectorUtils.toSet());
  }
}
