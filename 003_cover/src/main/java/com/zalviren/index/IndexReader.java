package com.zalviren.index;

import com.zalviren.index.lookup.IndexEntry;

import java.util.Map;
import java.util.Optional;

/**
 * Read access to the classes of an index store.
 */
public class IndexReader {

  private final Map<String, IndexEntry> store;

  public IndexReader(Map<String, IndexEntry> store) {
    this.store = store;
  }

  public Optional<IndexEntry> find(String className) {
    return Optional.ofNullable(store.get(className));
  }
}
