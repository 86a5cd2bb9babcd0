package com.zalviren.cover.combination;

import com.zalviren.cover.source.SourceFile;

import java.util.List;

/**
 * Receives each batch of source files whose tests were written during a run, so that their tests
 * are combined into the test classes.
 */
@FunctionalInterface
public interface CombinationCallback {

  void accept(List<SourceFile> files);
}
