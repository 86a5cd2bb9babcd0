package com.zalviren.cover.commons.util;

/**
 * Much like {@link java.util.function.Supplier}, parameterised with an exception type.
 *
 * @param <R> type to supply
 * @param <E> type of the {@link Exception}
 */
@FunctionalInterface
public interface ThrowingSupplier<R, E extends Exception> {
  R apply() throws E;
}
