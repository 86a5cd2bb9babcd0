package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;

import java.nio.file.Path;

/** Gives the recorded trace in which a method was called. */
public interface TraceReader {

  /** The model of a trace that recorded calls of the method. */
  SpringContextModel resolve(MethodSignature signature);

  /** The class loader that the models load the recorded classes with. */
  ClassLoader getClassLoader();

  /**
   * The traces of the trace root at the path (the directory that the trace directory setting
   * names), resolved from its selected trace on.
   */
  static TraceReader open(Path traceRoot, ClassLoader classLoader) {
    return new TraceRepository(traceRoot, classLoader);
  }
}
