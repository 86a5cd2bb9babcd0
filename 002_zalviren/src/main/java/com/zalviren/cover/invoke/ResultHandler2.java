/*
 * Contract for running test generation driven by a combination callback.
 */
package com.zalviren.cover.invoke;

import com.zalviren.cover.combination.CombinationCallback;

public interface ResultHandler2 {
  void invoke(CombinationCallback combiner);

}
