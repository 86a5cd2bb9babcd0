package com.zalviren.index;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.engine.ClasspathIndexImpl;
import com.zalviren.serial.ReportCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The class index of the classes at a path (a classes folder or a jar), built on demand from their
 * class files. The product's pre-built library index is not read.
 */
public final class IndexDatabase extends ClasspathIndexImpl {

  /**
   * @param classes the folder or jar the index covers.
   * @param excludedPrefixes comma-separated method signature prefixes left out; empty for none.
   * @throws IOException when nothing is at the path.
   */
  public IndexDatabase(Path classes, String excludedPrefixes) throws IOException {
    super(Classpath.buildClasspath().withEntries(existing(classes)),
        new MethodSpecification(excludedPrefixes.isEmpty()
            ? Arrays.asList() : Arrays.asList(excludedPrefixes.split(","))),
        new ReportCache(), true);
  }

  private static Path existing(Path path) throws IOException {
    if (!Files.exists(path)) {
      throw new NoSuchFileException(path.toString());
    }
    return path;
  }
}
