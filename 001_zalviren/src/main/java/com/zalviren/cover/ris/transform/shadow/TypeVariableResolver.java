/*
 * Wraps another StepResolver and substitutes type variables. A node mapped to a type variable is
 * typed by looking that variable up in the substitution; every other node goes to the delegate.
 * resolveExecutable builds an environment whose declaring-class and method type parameters are
 * bound through the same substitution, with each binding boxed because type arguments cannot be
 * primitive.
 */
package com.zalviren.cover.ris.transform.shadow;

import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.unification.Substitution;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public final class TypeVariableResolver implements StepResolver {

    private final Map<Node2, TypeVariable> typeVariables;
    private final Substitution typeFactory;
    private final ClassLoader classLoader;
    private final StepResolver delegate;

    public TypeVariableResolver(final Map<Node2, TypeVariable> typeVariables,
                                final Substitution typeFactory,
                                final ClassLoader classLoader,
                                final StepResolver delegate) {
        this.typeVariables = typeVariables;
        this.typeFactory = typeFactory;
        this.classLoader = classLoader;
        this.delegate = delegate;
    }

    @Override
    public final Bound resolveType(final Node2 step) {
        // A mapped node never reaches the delegate, whatever its lookup returns.
        TypeVariable variable = this.typeVariables.get(step);
        if (variable == null) {
            return this.delegate.resolveType(step);
        } else {
            return lookup(variable);
        }
    }

    @Override
    public final Environment resolveExecutable(final Call call) {
        Executable executable = call.method.resolve(this.classLoader);
        // For constructors, only the declaring class's type parameters are bound. Lookup results
        // go straight to boxType without the UNBOUNDED replacement used below, so Box<T> with T
        // bound to int yields Box<Integer>.
        if (executable instanceof Constructor) {
            return Environment.fromConstructor(Bound.of(executable.getDeclaringClass(), Arrays.stream(executable.getDeclaringClass().getTypeParameters())
                    .map(this::lookup)
                    .map(TypeHelper::boxType)
                    .toArray(Bound[]::new)), (Constructor<?>) executable);
        }
        TypeVariable[] declaringClass = executable.getDeclaringClass().getTypeParameters();
        TypeVariable[] executableVariables = executable.getTypeParameters();
        // Unbound class type variables become Bound.UNBOUNDED. Each one goes through
        // TypeHelper.boxType, because Java type arguments cannot be primitive.
        final Bound[] declaringClassTypes = Arrays.stream(declaringClass)
                .map(this::lookup)
                .map((bound) -> bound != null ? bound : Bound.UNBOUNDED)
                .map(TypeHelper::boxType)
                .toArray(Bound[]::new);
        // The reflected executable is used as it is, with class and method type arguments given in
        // declaration order.
        return Environment.create(
                Bound.of(executable.getDeclaringClass(), declaringClassTypes),
                executable,
                Arrays.stream(executableVariables)
                        .map(this::lookup)
                        .map((bound) -> bound != null ? bound : Bound.UNBOUNDED)
                        .map(TypeHelper::boxType)
                        .toArray(Bound[]::new));
    }

    /**
     * A fresh empty set is passed on every call, so nothing carries over between lookups.
     */
    private Bound lookup(final TypeVariable<?> variable) {
        return this.typeFactory.lookup(variable, new HashSet<>());
    }
}
