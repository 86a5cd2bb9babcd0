/*
 * Holds bean and instance pairs in registration order and answers lookups by type and an optional
 * bean name; flush and close do nothing.
 */
package com.zalviren.cover.mockito;

import com.zalviren.tir.BeanSpec;
import com.zalviren.tir.injection.InjectionContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Storage for Mockito-based injection context.
 */
public final class BeanRegistry implements InjectionContext {
  /**
   * Light-weight data class for storing a bean and its instance.
   */
  static final class BeanEntry {
    public final BeanSpec bean;
    public final Object value;

    private BeanEntry(BeanSpec bean, Object value) {
      this.bean = bean;
      this.value = value;
    }
  }

  /**
   * A list rather than a map, so duplicates are kept and lookups return the earliest registered
   * match.
   */
  private final List<BeanEntry> entries = new ArrayList<>();

  public void register(BeanSpec bean, Object value) {
    entries.add(new BeanEntry(bean, value));
  }

  @Nullable
  @Override
  public Object getBean(BeanSpec query) {
    // A query whose beanName is null matches any entry of the same type; otherwise the names must
    // also be equal. Returns null when nothing matches.
    return entries
        .stream()
        .filter(
            beanInstance -> (
                query.type.equals(beanInstance.bean.type)
                    && (query.beanName == null
                    || query.beanName.equals(beanInstance.bean.beanName))
            )
        )
        .map(beanInstance -> beanInstance.value)
        .findFirst()
        .orElse(null);
  }

  @Override
  public void flush() {

  }

  @Override
  public void close() {

  }

}
