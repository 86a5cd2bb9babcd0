/*
 * Keeps an ordered list of bean-reference-to-object pairs and answers lookups by type and optional
 * bean name: register fills the list and resolve reads it, while the lifecycle start and stop
 * hooks do nothing.
 */
package com.zalviren.cover.mockito;

import com.zalviren.tir.BeanReference;
import com.zalviren.tir.executor.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class MockBindings implements Lifecycle {

  final static class Binding {
    public final BeanReference mock;
    public final Object instance;

    private Binding(final BeanReference mock, final Object instance) {
      this.mock = mock;
      this.instance = instance;
    }
  }

  private final List<Binding> bindings = new ArrayList<>();

  public void register(final BeanReference mock, final Object instance) {
    bindings.add(new Binding(mock, instance));
  }

  @Nullable
  @Override
  public Object resolve(final BeanReference requestedMock) {
    // Returns the first registered instance whose type equals the requested type. A null requested
    // name matches any name, so (Foo, null) finds the first Foo binding, while (Foo, "a") needs
    // name "a"; no match gives null.
    return bindings.stream().filter(binding -> {
      if(requestedMock.type.equals(binding.mock.type)
          && (requestedMock.beanName == null ||
          requestedMock.beanName.equals(binding.mock.beanName))) {
        return true;
      } else {
        return false;
      }
    })
        .map((binding) -> binding.instance)
        .findFirst()
        .orElse(null);
  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

  }
}
