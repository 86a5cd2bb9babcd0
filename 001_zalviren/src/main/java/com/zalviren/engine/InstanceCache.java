/*
 * Builds one ClasspathIndex per class name synchronously, wraps it in a timing proxy and hands it
 * back as an already completed future. The close method closes every cached index.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.serial.ReportCache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * An Indexer that will cache a ClasspathIndex per class name and wrap it in a
 * CompletedFuture
 */
public class InstanceCache implements Indexer {
  /**
   * Sorted by class name, so close visits the indexes in name order.
   */
  private final Map<String, ClasspathIndex> instances = new TreeMap<>();

  /**
   * Protected so that subclasses can supply a different index. The indexAsync method wraps the
   * result in a timing proxy.
   */
  protected ClasspathIndex createInstance(Classpath classpath, MethodSpecification spec) {
    return new ClasspathIndexImpl(classpath,
                                  spec,
                                  ReportCache.defaultInstance.get(),
                                  true);
  }

  @Override
  public final Future<? extends ClassInfoIndex> indexAsync(
      String className, Classpath classpath, MethodSpecification spec) {
    // On the first request the index is built on the caller's thread. Later requests with the same
    // class name reuse it and ignore the classpath and spec they pass.
    return CompletableFuture.completedFuture(
      instances.computeIfAbsent(className,
                                (String name) ->
                                  TimedProxy.createTimedProxy(
                                    createInstance(classpath, spec))));
  }

  @Override
  public void close() {
    for (ClasspathIndex index : instances.values()) {
      index.close();
    }
  }
}
