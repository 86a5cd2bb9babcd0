package com.zalviren.index.lookup;

import com.zalviren.index.IndexReader;
import com.zalviren.naming.MethodKey;

/**
 * Finds the index entry of a key's class as a class loader sees it.
 */
public class ClassLookup {

  private final IndexReader reader;
  private final ClassLoader classLoader;

  public ClassLookup(IndexReader reader, ClassLoader classLoader) {
    this.reader = reader;
    this.classLoader = classLoader;
  }

  /**
   * The entry of the key's class when the index holds it and the class loader (if any) can see its
   * class file; otherwise an entry without location.
   */
  public IndexEntry find(MethodKey key) {
    String className = key.getClassName();
    return reader.find(className)
        .filter(entry -> classLoader == null
            || classLoader.getResource(className.replace('.', '/') + ".class") != null)
        .orElse(new IndexEntry(className, null));
  }
}
