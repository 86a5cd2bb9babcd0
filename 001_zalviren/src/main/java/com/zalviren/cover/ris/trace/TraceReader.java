package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodSignature;

/** Gives the recorded trace in which a method was called. */
public interface TraceReader {

  /** The model of a trace that recorded calls of the method. */
  SpringContextModel resolve(MethodSignature signature);

  /** The class loader that the models load the recorded classes with. */
  ClassLoader getClassLoader();
}
