/*
 * Lists setter-style candidates for a type. The index's settersOf map gives each method's name and
 * descriptor with a field name. Every entry whose method loads and is accessible from the package
 * becomes a RankedMethod with rank 0 that carries that field name. Types with no raw class,
 * Collection subtypes and failed index lookups all yield an empty list.
 */
package com.zalviren.fuzztest.generators;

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
 * Finds candidate methods of a type together with the field names they are linked to.
 */
public class ReflectiveCandidateFinder implements CandidateFinder {

    private static final Logger logger = LogSupport.getLogger(ReflectiveCandidateFinder.class);

    private final ClassInfoIndex resolver;
    private final TimeProfiler profiler;

    public ReflectiveCandidateFinder(ClassInfoIndex resolver, TimeProfiler profiler) {
        this.resolver = resolver;
        this.profiler = profiler;
    }

    @Override
    public final List<RankedMethod> find(TypeDescriptor2 type, final String packageName) {
        type.verify();

        if (!type.getOptionalRawClass().isPresent()) {
            return Collections.emptyList();
        }
        Class<?> clz = type.getOptionalRawClass().get();

        if (Collection.class.isAssignableFrom(clz)) {
            return Collections.emptyList();
        }
        String className = clz.getName();
        Map<NameAndDescriptor, String> methods;
        // The lookup is timed inside the profiler's transform-index scope. Try-with-resources
        // closes that scope even when settersOf throws.
        try (final TimeProfiler.Scope scope = this.profiler.transformIndexScope()) {
            methods = resolver.settersOf(className);
        } catch (Exception e) {
            // no candidates when the lookup fails
            return Collections.emptyList();
        }

        List<RankedMethod> candidates = methods.entrySet().stream()
                .filter(entry -> {
                    // Each key is bound to this class name and loaded with the class's own loader.
                    // Entries whose executable cannot be loaded are dropped rather than failing
                    // the call.
                    final Optional<Executable> maybeExecutable = ParameterBinder.loadExecutable(
                            entry.getKey().withClassName(className), clz.getClassLoader()
                    );
                    return maybeExecutable.isPresent()
                            && resolver.isAccessibleMethod(maybeExecutable.get(), packageName);
                })
                .map(entry -> new RankedMethod(entry.getKey().withClassName(className), Optional.of(entry.getValue()), 0))
                .collect(Collectors.toList());

        return candidates;
    }

}
