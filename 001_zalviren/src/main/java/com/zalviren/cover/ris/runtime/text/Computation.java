package com.zalviren.cover.ris.runtime.text;

/**
 * Like Callable, but call declares no checked exceptions.
 */
public interface Computation<V> {
    /**
     * Computes a result, or throws an exception if unable to do so.
     * 
     * @return computed result
     */
    V call();
}
