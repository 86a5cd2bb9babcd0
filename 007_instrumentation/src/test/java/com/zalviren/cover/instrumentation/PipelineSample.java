package com.zalviren.cover.instrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * User code for {@link InstrumentationPipelineTest}: the test defines a second copy of this class in
 * a class loader of its own, so that the copy goes through the transformer pipeline.
 */
public class PipelineSample {
  public static int initialized;

  static {
    initialized = 1;
  }

  public String name;
  public PipelineSample next;

  public static int classify(int value) {
    if (value > 0) {
      return 1;
    }
    return -1;
  }

  public int nextNameLength() {
    return next.name.length();
  }

  public boolean nameStartsWith(String prefix) {
    return name.startsWith(prefix);
  }

  public void rename(String newName) {
    name = newName;
  }

  public static FileInputStream open(File file) throws IOException {
    return new FileInputStream(file);
  }
}
