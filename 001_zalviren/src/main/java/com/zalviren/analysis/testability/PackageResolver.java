package com.zalviren.analysis.testability;

import com.zalviren.callgraph.CallGraphWalker.Listener;
import com.zalviren.classinfo.MethodInformation;
import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Call-graph listener that gives a method to be tested the PrivateMethod testability when a test
 * in its class's package cannot reach it.
 */
public final class PackageResolver implements Listener {
  private final BiPredicate<MethodSignature, MethodInformation> accessible;

  public PackageResolver(BiPredicate<MethodSignature, MethodInformation> accessible) {
    this.accessible = accessible;
  }

  @Override
  public void onResolved(
      MethodSignature signature,
      MethodInformation method,
      Map<MethodSignature, MethodInformation> callees) {
    if (method.testability == MethodTestability.ShouldBeTested
        && !accessible.test(signature, method)) {
      method.testability = MethodTestability.PrivateMethod;
    }
  }
}
