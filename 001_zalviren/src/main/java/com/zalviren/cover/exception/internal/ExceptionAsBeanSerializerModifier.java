package com.zalviren.cover.exception.internal;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * For Throwable beans, drops getter-derived properties such as message, localizedMessage and cause
 * unless they are listed; the serialisable cause carries the cause chain instead.
 */
class ExceptionAsBeanSerializerModifier extends BeanSerializerModifier {

  private static final List<String> PROPERTIES_TO_KEEP =
      Collections.unmodifiableList(Arrays.asList("__type", "stackTrace", "serializableCause"));

  @Override
  public List<BeanPropertyWriter> changeProperties(
      SerializationConfig config,
      BeanDescription beanDesc,
      List<BeanPropertyWriter> beanProperties) {
    if (Throwable.class.isAssignableFrom(beanDesc.getBeanClass())) {
      return beanProperties.stream()
          .filter(p -> !(p.getMember() instanceof AnnotatedMethod)
              || PROPERTIES_TO_KEEP.contains(p.getName()))
          .collect(Collectors.toList());
    }
    return beanProperties;
  }
}
