package com.zalviren.tir.types.term;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.Bound;

import java.util.function.UnaryOperator;

/**
 * Special term representing raw types in term space.
 *
 * It has no type arguments, and its {@link #substitute} implementation
 * is a no-op.
 */
public class RawTypeTerm extends TypeDescriptor2 {

    /** The only instance of {@link RawTypeTerm} */
    public static final RawTypeTerm INSTANCE = new RawTypeTerm();

    /**
     * Private so that INSTANCE stays the only instance. Other terms compare against it by
     * reference.
     */
    private RawTypeTerm() {}

    @Override
    public TypeDescriptor2[] getTypeArguments() {
        return new TypeDescriptor2[0];
    }

    @Override
    public boolean isParameterized() {
        return false;
    }

    @Override
    public Bound toRuntimeType() {
        // A raw term carries no bound information, so it maps to UNBOUNDED.
        return Bound.UNBOUNDED;
    }

    @Override
    public final TypeDescriptor2 substitute(UnaryOperator<TypeDescriptor2> sub) {
        // Substitution never changes a raw term.
        return INSTANCE;
    }

    @Override
    public final <T> T accept(TypeVisitor<T> visitor) {
        return visitor.visitRawTypeTerm(this);
    }

    @Override
    public String toString() {
        return "(raw)";
    }

    @Override
    public boolean equals(Object o) {
        // Any RawTypeTerm equals any other, which matches identity since only one instance exists.
        return o instanceof RawTypeTerm;
    }
} // RawTypeTerm
