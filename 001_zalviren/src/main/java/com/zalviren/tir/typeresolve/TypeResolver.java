package com.zalviren.tir.typeresolve;

import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.tir.types.Bound;

import java.lang.reflect.Executable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Resolves reflective Java types to a ground type.
 */
public abstract class TypeResolver {
    /**
     * Resolves a generic type to a concrete type, without any type variables.
     *
     * @param type A generic Java type
     * @param visited A set of type variables encountered transitively, for cycle detection
     * @return The type, with all substitutions applied
     */
    public final Bound resolve(Type type, Set<Type> visited) {
        // Class objects carry no type variables, so they need no visited set.
        if (type instanceof Class<?>) {
            return resolveClass((Class<?>) type);
        } else if (type instanceof GenericArrayType) {
            return Bound.of(resolve(((GenericArrayType) type).getGenericComponentType(), visited));
        } else if (type instanceof ParameterizedType) {
            ParameterizedType param = (ParameterizedType) type;
            Bound[] params = resolveAll(param.getActualTypeArguments(), visited);
            Type rawType = param.getRawType();
            assert rawType instanceof Class<?> : "raw types should be described by Class<?>";
            Class<?> driver = (Class<?>) rawType;

            // The owner type is only resolved when the class itself is not static
            Class<?> outerClass = ReflectionUtils.getEnclosingClassOrDiagnose(driver);
            // A null outer class means a top-level class; its bound carries only the raw class and
            // the arguments.
            if (outerClass == null || Modifier.isStatic(driver.getModifiers())) {
                return Bound.of(driver, params);
            } else {
                return Bound.of(driver, resolve(param.getOwnerType(), visited), params);
            }
        } else if (type instanceof TypeVariable<?>) {
            return resolveCyclicVariable((TypeVariable<?>) type, visited);
        } else if (type instanceof WildcardType) {
            return resolveWildcard((WildcardType) type, visited);
        }
        throw new AssertionError(
                String.format("Unexpected type %s of Java class %s", type, type.getClass()));
    }

    /**
     * Resolves a type variable and guards against cyclic variable declarations such as
     * {@code class Foo<T extends Foo<T>}.
     *
     * @param var The variable to resolve
     * @param visited The set of currently visited variables
     * @return The resolved type
     */
    private Bound resolveCyclicVariable(TypeVariable<?> var, Set<Type> visited) {
        // add() returns false when the variable is already on the current path. For class Foo<T
        // extends Foo<T>>, resolving T meets T again inside its bound, so it is erased to its
        // first bound instead of recursing forever.
        if (!visited.add(var)) {
            return erase(var);
        }
        try {
            return resolveVariable(var, visited);
        } finally {
            // Removing in finally keeps visited equal to the current path, even on exceptions. A
            // variable used twice side by side, as in Map<T, T>, is then resolved fully both times
            // rather than erased the second time.
            visited.remove(var);
        }
    }

    /**
     * Resolves a {@link TypeVariable}.
     *
     * <p>Returns the bound of variable according to this resolver.
     *
     * @param variable A type variable
     * @param visited A set of type variables encountered transitively, for cycle detection
     * @return The resolved bound of the variable
     */
    public abstract Bound resolveVariable(TypeVariable<?> variable, Set<Type> visited);

    /**
     * Results keep the order of types. An empty array gives an empty result, and all entries share
     * one visited set.
     */
    public final Bound[] resolveAll(Type[] types, Set<Type> visited) {
        Bound[] out = new Bound[types.length];
        for (int index = 0; index < types.length; index++) {
            out[index] = resolve(types[index], visited);
        }
        return out;
    }

    /**
     * Resolves a reflective class.
     *
     * @param clazz The class
     * @return The resolved bound thereof
     */
    private Bound resolveClass(Class<?> clazz) {
        // Arrays are unwrapped one dimension per call; String[][] becomes an array bound of an
        // array bound of String.
        if (clazz.isArray()) {
            return Bound.of(resolveClass(clazz.getComponentType()));
        }

        // See if this bound is parametric
        if (clazz.getTypeParameters().length == 0) {
            // Okay it's raw

            // Check if we have a method or a constructor
            Executable enclosingExec = clazz.getEnclosingMethod();
            if (enclosingExec == null) {
                enclosingExec = clazz.getEnclosingConstructor();
            }
            if (enclosingExec != null) {
                // Classes declared inside a method or constructor are treated as raw types
                return Bound.of(clazz);
            } else {
                // This applies to member classes, static or not; the owner chain is resolved up to
                // the top-level class.
                Class<?> outerClass = ReflectionUtils.getEnclosingClassOrDiagnose(clazz);
                if (outerClass != null) {
                    // Resolve the enclosing class as the owner type
                    Bound outerType = resolveClass(outerClass);
                    return Bound.of(clazz, outerType, new Bound[0]);
                }
                // Not a parametric type
                return Bound.of(clazz);
            }
        } else {
            // Otherwise it is unbound
            return Bound.of(clazz);
        }
    }

    /**
     * Resolves a wildcard by {@code resolve}-ing it's bound
     *
     * @param wildcard The wildcard
     * @param visited The mutable set of variables encountered transitively, for cycle detection
     * @return The bound
     */
    private Bound resolveWildcard(WildcardType wildcard, Set<Type> visited) {
        Type[] upperBounds = wildcard.getUpperBounds();
        Type[] lowerBounds = wildcard.getLowerBounds();

        assert upperBounds.length > 0 : "Wildcards have at least one upper bound";
        assert lowerBounds.length == 0 || upperBounds[0].equals(Object.class)
                : "If lowers bounds are given for a wildcard, the upper bound is Object";

        // A lower bound takes precedence: ? super X resolves X as a LowerBound, while ? and ?
        // extends X resolve the upper bound.
        Type boundType = lowerBounds.length != 0 ? lowerBounds[0] : upperBounds[0];
        // The wildcard stays on the path only while its bound is examined.
        visited.add(wildcard);
        try {
            Bound bound =
                    hasTypeVariable(boundType, visited) ? erase(boundType) : resolve(boundType, visited);
            Bound.Kind kind = lowerBounds.length != 0 ? Bound.Kind.LowerBound : Bound.Kind.UpperBound;
            return Bound.of(kind, bound);
        } finally {
            visited.remove(wildcard);
        }
    }

    /**
     * Tests whether a type refers, directly or through bounds, to a type in {@code visited}.
     *
     * @param type A type object
     * @param visited A set of types encountered transitively, for cycle detection
     * @return true if {@code type} transitively refers to a type in {@code visited}
     */
    private boolean hasTypeVariable(Type type, Set<Type> visited) {
        while (type instanceof GenericArrayType) {
            type = ((GenericArrayType) type).getGenericComponentType();
        }
        if (type instanceof ParameterizedType) {
            // Only the type arguments are checked, not the owner type.
            return anyHasTypeVariable(((ParameterizedType) type).getActualTypeArguments(), visited);
        }
        if (type instanceof TypeVariable<?>) {
            if (!visited.add(type)) {
                return true;
            }
            try {
                return anyHasTypeVariable(((TypeVariable<?>) type).getBounds(), visited);
            } finally {
                visited.remove(type);
            }
        }
        if (type instanceof WildcardType) {
            return visited.contains(type)
                    || anyHasTypeVariable(((WildcardType) type).getUpperBounds(), visited);
        }
        if (type instanceof Class<?>) {
            return false;
        }
        throw new AssertionError(
                String.format("Unexpected type '%s' of Java class '%s'", type, type.getClass()));
    }

    /**
     * Tests all types of {@code types} with {@link #hasTypeVariable(Type, Set)}
     *
     * @param types An array of types
     * @param visited A set of types encountered transitively, for cycle detection
     * @return {@code true} iff any of the {@code types} passes {@link #hasTypeVariable(Type, Set)}
     */
    private boolean anyHasTypeVariable(Type[] types, Set<Type> visited) {
        return Arrays.stream(types).anyMatch(type -> hasTypeVariable(type, visited));
    }

    /**
     * Erases a type to a raw bound.
     *
     * <p>Parameterized types are replaced by their raw class; type variables and wildcards by their
     * first upper bound.
     *
     * @param type Any type
     * @return The bound, without generics
     */
    private Bound erase(Type type) {
        // Each step replaces the type by its raw class or first bound until a Class remains. For T
        // extends List<String>, the result is raw List.
        while (true) {
            if (type instanceof GenericArrayType) {
                return Bound.of(erase(((GenericArrayType) type).getGenericComponentType()));
            } else if (type instanceof ParameterizedType) {
                type = ((ParameterizedType) type).getRawType();
            } else if (type instanceof TypeVariable) {
                TypeVariable<?> variable = (TypeVariable<?>) type;
                if (variable.getBounds().length > 0) {
                    type = variable.getBounds()[0];
                } else {
                    // A variable reporting no bounds has nothing to erase to.
                    return Bound.UNBOUNDED;
                }
            } else if (type instanceof WildcardType) {
                WildcardType wildcardType = ((WildcardType) type);
                if (wildcardType.getUpperBounds().length > 0) {
                    type = wildcardType.getUpperBounds()[0];
                } else {
                    return Bound.UNBOUNDED;
                }
            } else {
                break;
            }
        }
        if (type instanceof Class<?>) {
            return Bound.of((Class<?>) type);
        }
        throw new AssertionError(
                String.format("Unexpected type '%s' of Java class '%s'", type, type.getClass()));
    }

    /**
     * Shortcut for {@link #resolve(Type, Set)} with an empty set of visited variables.
     *
     * @param type The type to resolve
     * @return The resolved bound
     */
    public Bound resolve(Type type) {
        // Each top-level call starts with its own empty path.
        return resolve(type, new LinkedHashSet<>());
    }

    @Override
    public int hashCode() {
        // All instances of one subclass compare equal in equals, so a constant hash keeps both
        // methods consistent.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        // Instances are equal exactly when they have the same runtime class; no field takes part.
        if(getClass() != obj.getClass()) {
            return false;
        }
        return true;
    }
}
