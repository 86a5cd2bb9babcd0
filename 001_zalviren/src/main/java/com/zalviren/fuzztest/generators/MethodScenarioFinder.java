/*
 * Lists the methods the class index reports through addersOf for a type's raw class, keeps those
 * that load and are accessible from the given package, and turns each into a ranked method. A type
 * without a raw class, or one whose index lookup fails, gives an empty list; otherwise the result
 * is sorted by the ranked methods' natural order.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.parameter.binding.ParameterBinder;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.engine.TimeProfiler;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Executable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Finds ranked candidate methods declared for a type.
 */
public class MethodScenarioFinder implements CandidateFinder {
  private static final Logger log = LogSupport.getLogger(MethodScenarioFinder.class);
  private final ClassInfoIndex index;
  private final TimeProfiler profiler;

  public MethodScenarioFinder(ClassInfoIndex index, TimeProfiler profiler) {
    this.index = index;
    this.profiler = profiler;
  }

  @SuppressWarnings({"resource", "BoundedWildcard"})
  @Override
  public final List<RankedMethod> find(TypeDescriptor2 token, String packageName) {
    if (!token.getOptionalRawClass().isPresent()) {
      return Collections.emptyList();
    }
    Class<?> clazz = token.getOptionalRawClass().get();
    String className = clazz.getName();

    Map<NameAndDescriptor, String> methods;
    // The index lookup runs inside a profiler scope, which the try-with-resources closes even when
    // the lookup throws.
    try (TimeProfiler.Scope s = profiler.appendIndexScope()) {
      methods = index.addersOf(className);
    } catch (Exception e) {
      return Collections.emptyList();
    }

    return methods.entrySet().stream().filter(entry -> {
      Optional<Executable> exec = ParameterBinder.loadExecutable(entry.getKey()
          .withClassName(className), clazz.getClassLoader());
      if (!exec.isPresent()) {
        return false;
      }
      return index.isAccessibleMethod(exec.get(), packageName);
    }).map(entry -> {
      MethodSignature sig = entry.getKey().withClassName(className);
      // Optional.of throws on a null map value, so each entry must map to a non-null string.
      Optional<String> covered = Optional.of(entry.getValue());
      NameAndDescriptor key = entry.getKey();

      /* Hand written priorities for collection methods. */
      int priority = 1;
      // For collections, every method starts at -15; add(Object) is raised to 2 and
      // addAll(Collection) to -6, while methods of non-collection types all keep 1.
      if (Collection.class.isAssignableFrom(clazz)) {
        priority = -15;
        switch (key.name + ":" + key.descriptor) {
          case "add:(Ljava/lang/Object;)Z":
            priority = 2;
            break;
          case "addAll:(Ljava/util/Collection;)Z":
            priority = -6;
            break;
          default:
            break;
        }
      }
      return new RankedMethod(sig, covered, priority);
    }).sorted().collect(Collectors.toList());

  }

}
