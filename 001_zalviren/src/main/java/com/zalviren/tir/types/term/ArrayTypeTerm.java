/*
 * Represents an array type as a term wrapping one component term, so nested arrays form a chain of
 * ArrayTypeTerm instances. The raw class, runtime bound and substitution are all derived from the
 * component, and equality and hashing depend only on the component.
 */
package com.zalviren.tir.types.term;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.tir.types.Bound;

import java.util.Objects;
import java.util.function.UnaryOperator;

public class ArrayTypeTerm extends TypeDescriptor {
    private final TypeDescriptor2 componentType;

    public ArrayTypeTerm(TypeDescriptor2 componentType) {
        // The single raw marker cannot stand as a component; the check runs only when assertions
        // are enabled.
        assert componentType != RawTypeTerm.INSTANCE
                : "Array types should not reference naked RawTypeTerm";
        this.componentType = componentType;
    }

    public final TypeDescriptor2 getComponentType() {
        return componentType;
    }

    public final TypeDescriptor2 getInnermostComponentType() {
        // For int[][] the loop steps from the outer term to the inner int[] term and returns the
        // int term.
        ArrayTypeTerm current = this;
        while (current.componentType instanceof ArrayTypeTerm) {
            current = (ArrayTypeTerm) current.componentType;
        }
        return current.componentType;
    }

    @Override
    public TypeDescriptor2[] getTypeArguments() {
        // The component is exposed as the only type argument, which is why isParameterized reports
        // true for every array term.
        return new TypeDescriptor2[] {componentType};
    }

    @Override
    public boolean isParameterized() {
        return true;
    }

    @Override
    public final Class<?> getRawClass() {
        // A component whose raw class is unknown, such as a variable, is taken as Object.class
        // before getArrayClass is applied.
        return ReflectionUtils2.getArrayClass(
            componentType.getOptionalRawClass().orElse(Object.class));
    }

    @Override
    public Bound toRuntimeType() {
        return Bound.of(componentType.toRuntimeType());
    }

    @Override
    public final TypeDescriptor2 substitute(UnaryOperator<TypeDescriptor2> sub) {
        // Substitution rebuilds the array around the substituted component, so the constructor's
        // rule on the component also applies to the result.
        return new ArrayTypeTerm(sub.apply(componentType));
    }

    @Override
    public String toString() {
        return componentType + "[]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArrayTypeTerm)) {
            return false;
        }
        ArrayTypeTerm other = (ArrayTypeTerm) o;
        // Two array terms are equal exactly when their components are equal, so int[][] equals
        // another int[][] built separately.
        return other.componentType.equals(componentType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentType);
    }

    @Override
    public final <T> T accept(TypeVisitor<T> visitor) {
        return visitor.visitArrayTypeTerm(this);
    }
} // ArrayTypeTerm
