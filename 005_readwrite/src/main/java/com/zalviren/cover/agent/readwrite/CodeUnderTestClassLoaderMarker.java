package com.zalviren.cover.agent.readwrite;

/**
 * Implemented by the class loaders whose classes carry the read/write instrumentation, so the
 * runtime can tell whether values can be recorded for a class.
 */
public interface CodeUnderTestClassLoaderMarker {}
