package com.zalviren.cover.f.readwrite;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.agent.readwrite.RuntimeWrappers;
import com.zalviren.cover.instrument.InstrumentationStep;
import com.zalviren.cover.instrumentation.InstrumentationFilter;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

/** Instruments code to track fields read and written */
public final class ReadWriteInstrumenter extends InstrumentationFilter {
  /**
   * Single shared instance of this step.
   */
  public static final InstrumentationStep instance = new ReadWriteInstrumenter();

  @Override
  public final ClassVisitor createVisitor(ClassVisitor cv, ClassLoader targetClassLoader) {
    return new NullCheckClassVisitor(cv);
  }

  static {
    // Load the runtime classes while no class loader is watched.
    com.zalviren.cover.agent.readwrite.Runtime.setWatchedClassLoader(null);
    // Creating an Access and calling ensureLoaded force these runtime classes to load and
    // initialise now, while the watched loader is null.
    new Access(null, null);
    RuntimeWrappers.ensureLoaded();
  }
}
