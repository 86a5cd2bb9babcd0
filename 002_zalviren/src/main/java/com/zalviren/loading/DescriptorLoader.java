package com.zalviren.loading;

import com.zalviren.core.Component;
import com.zalviren.core.ComponentConfig;
import com.zalviren.cover.commons.reflect.ClassDescriptor;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.MethodDescriptor;
import com.zalviren.tir.types.Bound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

/**
 * Resolves the descriptors of classes and methods on an executor, with the lookups its owner hands
 * in, and holds the components that registered with it.
 */
public final class DescriptorLoader extends BaseLoader implements ComponentConfig {

  private final ExecutorService executor;
  private final Function<Bound, ClassDescriptor> classLookup;
  private final Function<Member, MethodDescriptor> methodLookup;
  private final List<Component> components = new ArrayList<>();

  private DescriptorLoader(
      ExecutorService executor,
      Function<Bound, ClassDescriptor> classLookup,
      Function<Member, MethodDescriptor> methodLookup) {
    this.executor = executor;
    this.classLookup = classLookup;
    this.methodLookup = methodLookup;
  }

  /**
   * @param executor runs the lookups
   * @param classLookup gives the descriptor of a class
   * @param methodLookup gives the descriptor of a method
   */
  public static DescriptorLoader create(
      ExecutorService executor,
      Function<Bound, ClassDescriptor> classLookup,
      Function<Member, MethodDescriptor> methodLookup) {
    return new DescriptorLoader(executor, classLookup, methodLookup);
  }

  /** Keeps the component until the loader is closed. */
  public synchronized void register(Component component) {
    components.add(component);
  }

  /** Drops the registered components; the executor belongs to the owner and stays. */
  @Override
  public synchronized void close() {
    components.clear();
  }
}
