package com.zalviren.cover.ris.runtime.text;

/**
 * A computation that InterruptSafeFile runs, and runs again once if an interrupt closed its file.
 */
public interface Computation<V> {
    /**
     * Computes a result, or throws an exception if unable to do so.
     * 
     * @return computed result
     */
    V call() throws Exception;
}
