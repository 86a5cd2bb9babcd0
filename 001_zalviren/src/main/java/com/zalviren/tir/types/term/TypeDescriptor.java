package com.zalviren.tir.types.term;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import java.util.Optional;

/**
 * Type term whose raw class is always known.
 */
public abstract class TypeDescriptor
        extends TypeDescriptor2 {
    public abstract Class<?> getRawClass();

    /**
     * Never empty, because every subclass must supply a raw class.
     */
    @Override
    public final Optional<Class<?>> getOptionalRawClass() {
        return Optional.of(getRawClass());
    }
}
