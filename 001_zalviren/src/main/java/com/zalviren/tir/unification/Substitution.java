package com.zalviren.tir.unification;

import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.resolution.TypeVariableResolver;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The result of the type inference process, which is a set of mappings from
 * type variables to type bounds.
 */
public final class Substitution extends TypeVariableResolver {
    private final MultiMap<TypeVariable<?>, Bound> bindings = new MultiMap<>();

    /**
     * Every pair is kept, so a variable listed twice keeps both bounds.
     */
    public Substitution(List<Pair<TypeVariable<?>, Bound>> bindings) {
        for (Pair<TypeVariable<?>, Bound> r : bindings) {
            this.bindings.put(r.first, r.second);
        }
    }

    @Override
    public final Bound lookup(TypeVariable<?> variable, Set<Type> visited) {
        // A variable stands for a reference type: its bounds are boxed, then joined. When there
        // are none, the lookup returns Bound.DEFAULT rather than passing null to callers.
        Bound bound = TypeHelper.commonSuperType(this.bindings.getOrEmpty(variable).stream()
                .map(TypeHelper::boxType).collect(Collectors.toList()));
        if (bound == null) {
            return Bound.DEFAULT;
        }
        return bound;
    }

    @Override
    public final String toString() {
        // Prints each variable name with '<=' and its bounds, comma-separated.
        return bindings.asMap().entrySet().stream().map(r -> r.getKey().getName() + " <= " + r.getValue().toString()).collect(Collectors.joining(", "));
    }
}
