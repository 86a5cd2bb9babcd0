package com.zalviren.engine;

import com.zalviren.cover.commons.reflect.ClassOptions;
import com.zalviren.cover.commons.reflect.ModifierInfo;

/*
 * Some static default helper functions for the indexer.
 */
public interface IndexerDefaults extends Indexer {
  /**
   * Private static interface methods are callable only from inside this interface.
   */
  private static ModifierInfo defaultModifierInfo() {
    return ModifierInfo.EMPTY;
  }

  private static ClassOptions defaultClassOptions() {
    return ClassOptions.DEFAULT;
  }
}
