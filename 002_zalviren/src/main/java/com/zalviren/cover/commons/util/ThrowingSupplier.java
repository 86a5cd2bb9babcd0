package com.zalviren.cover.commons.util;

/**
 * Much like {@link java.util.function.Supplier}, parameterised with an exception type.
 *
 * @param <R> type to supply
 * @param <E> type of the {@link Exception}
 */
@FunctionalInterface
public interface ThrowingSupplier<R, E extends Exception> {
  /**
   * No throws clause is declared here, so only unchecked exceptions can leave apply.
   */
  R apply();
}
