/*
 * Maps a requested type to the input rules whose matchesValue accepts it. The constructor gathers
 * rules from three loaders into one ordered list, then computes the matching rules for each basic
 * type up front. generatorsFor serves basic types from preloaded, computes the list for any other
 * type on demand and keeps it in a bounded cache.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Registry of the rules that apply to each type.
 * Rules for basic types are computed up front; rules for other types are cached.
 */
public final class TypeGeneratorRegistry extends RuleSourceBase {

    /**
     * Seventeen descriptors: the eight primitives, their wrappers, and String.
     */
    private static final List<TypeDescriptor2> basicTypes = Stream.of(
        boolean.class,
        Boolean.class,
        byte.class,
        Byte.class,
        char.class,
        Character.class,
        float.class,
        Float.class,
        double.class,
        Double.class,
        int.class,
        Integer.class,
        long.class,
        Long.class,
        short.class,
        Short.class,
        String.class).map(TypeDescriptor2::of).collect(Collectors.toList());

    private final List<? extends CustomInputRule> generators;

    private final Map<TypeDescriptor2, List<CustomInputRule>> preloaded;
    /**
     * Uses insertion order, so eviction drops the earliest-added entry and lookups do not refresh
     * it. removeEldestEntry runs after each insertion, and when the size reaches 100 the eldest
     * entry goes, which leaves at most 99 entries.
     */
    private final Map<TypeDescriptor2, List<CustomInputRule>> lruCache = new LinkedHashMap<TypeDescriptor2, List<CustomInputRule>>() {
        @Override
        protected final boolean removeEldestEntry(Map.Entry eldest) {
            if (size() == 100) {
                return true;
            } else {
                return false;
            }
        }
    };

    private final RulesLoader rulesLoader;
    private final InternalRulesLoader internalRules;
    private final DefaultGenerators defaultGenerators;
    public TypeGeneratorRegistry(Path rulesDir, ClassLoaderProvider contextFactory) {
        super(rulesDir, contextFactory);

        this.internalRules = new InternalRulesLoader(rulesDir, contextFactory);
        this.rulesLoader = new RulesLoader(rulesDir, contextFactory);
        this.defaultGenerators = new DefaultGenerators(rulesDir, contextFactory);
        // Rule order is loaded rules, then internal rules, then default generators, and
        // findGenerators keeps that order in every result.
        this.generators = Stream.of(
            rulesLoader.getRules(),
            internalRules.getRules(),
            defaultGenerators.getGenerators())
              .flatMap(Collection::stream)
              .collect(Collectors.toList());

        // Must run after generators is assigned, since findGenerators reads that list.
        this.preloaded = basicTypes.stream()
                                   .collect(CollectorUtils.toMap(
                                       Function.identity(), this::findGenerators));
    }

    public final List<CustomInputRule> generatorsFor(TypeDescriptor2 typeDescriptor) {
        List<CustomInputRule> generator;

        // A basic type is answered from preloaded; any other type falls through to the cache.
        if ((generator = preloaded.get(typeDescriptor)) != null) {
            return generator;
        }

        // Empty results are cached too, so a type with no rules is not scanned again until it is
        // evicted.
        return lruCache.computeIfAbsent(typeDescriptor, this::findGenerators);
    }

    private List<CustomInputRule> findGenerators(TypeDescriptor2 typeDescriptor) {
        return this.generators.stream()
                              .filter(rule -> rule.matchesValue(typeDescriptor))
                              .collect(Collectors.toList());
    }
}
