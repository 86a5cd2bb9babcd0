package com.zalviren.cover.launcher;

/** Marks a class loader whose classes are never instrumented. */
public interface NoInstrumentation {}
