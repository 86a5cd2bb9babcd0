package com.zalviren.engine;

import java.io.Closeable;

/** A class-path index that can be marked for a refresh and closed. */
public interface ClasspathIndex extends ClassInfoIndex, Closeable {
  void markDirty();

  @Override
  void close();
}
