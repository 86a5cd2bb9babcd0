package com.zalviren.injection;

import com.zalviren.cover.commons.stream.Streams;
import com.zalviren.cover.spring.SpringBeanSpec;
import com.zalviren.cover.util.StringHelper;
import com.zalviren.tir.BeanReference;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Keeps track of the names used to inject beans, so that we can look them up when we need it again.
 */
public final class NameRegistry {
  /**
   * Keyed by type and bean name. Registering the same pair again replaces the earlier field name
   * with the newer one.
   */
  private final Map<SpringBeanSpec, String> entries = new LinkedHashMap<>();

  public final String register(BeanReference bean, Streams nameFactory) {
    // Field names start from the type name with its first letter lowered; the name factory makes
    // the final name distinct.
    final String baseName = StringHelper.lowerFirst(TypeTerms.getTypeName(bean.type));
    final String fieldName = nameFactory.unique(baseName);
    entries.put(SpringBeanSpec.of(bean.type, bean.beanName), fieldName);
    return fieldName;
  }

  /**
   * Returns null when no field was registered for this exact type and bean name pair.
   */
  public final String lookup(TypeDescriptor2 beanType, @Nullable String beanName) {
    return entries.get(SpringBeanSpec.of(beanType, beanName));
  }
}
