/*
 * Shapes how Jackson writes message objects. For Throwable classes, property lists are filtered so
 * that getter-based properties survive only when listed. For every bean, properties are sorted
 * with the listed names first in list order and the rest by name. MessageSerializer installs this
 * modifier on its module.
 */
package com.zalviren.cover.message.internal;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class MessageAsBeanSerializerModifier extends BeanSerializerModifier {

  /**
   * Both the keep rule and the ordering are driven by this list, and its order is the output order
   * of these names.
   */
  private static final List<String> PROPERTIES_TO_KEEP =
      Collections.unmodifiableList(
          Arrays.asList("__type", "stackTrace", "serializableCause", "baseMessage"));

  @Override
  public List<BeanPropertyWriter> changeProperties(
      SerializationConfig config,
      BeanDescription beanDesc,
      List<BeanPropertyWriter> beanProperties) {
    // Beans that are not Throwable keep all their properties unchanged.
    if (Throwable.class.isAssignableFrom(beanDesc.getBeanClass())) {
      beanProperties =
          beanProperties.stream().filter(this::keepBeanProperty).collect(Collectors.toList());
    }
    return beanProperties;
  }

  @Override
  public List<BeanPropertyWriter> orderProperties(
      SerializationConfig config,
      BeanDescription beanDesc,
      List<BeanPropertyWriter> beanProperties) {
    // Sorts the list in place: for example, tool, baseMessage, __type, foundVersion becomes
    // __type, baseMessage, foundVersion, tool.
    beanProperties.sort(Comparator.comparing(BeanPropertyWriter::getName, this::propOrder));
    return beanProperties;
  }

  private int propOrder(String o1, String o2) {
    // Two listed properties keep the order of PROPERTIES_TO_KEEP; listed properties come before
    // unlisted ones; two unlisted properties compare by name.
    if (PROPERTIES_TO_KEEP.contains(o1) && PROPERTIES_TO_KEEP.contains(o2)) {
      return PROPERTIES_TO_KEEP.indexOf(o1) - PROPERTIES_TO_KEEP.indexOf(o2);
    } else if (PROPERTIES_TO_KEEP.contains(o1) || PROPERTIES_TO_KEEP.contains(o2)) {
      return PROPERTIES_TO_KEEP.contains(o1) ? -1 : 1;
    } else {
      return o1.compareTo(o2);
    }
  }

  private boolean keepBeanProperty(BeanPropertyWriter beanPropertyWriter) {
    if (beanPropertyWriter.getMember() instanceof AnnotatedMethod) {
      // Method-based properties are kept only when listed in PROPERTIES_TO_KEEP.
      return PROPERTIES_TO_KEEP.contains(beanPropertyWriter.getName());
    } else {
      // Field-based properties, such as the public final fields of the message classes, are always
      // kept.
      return true;
    }
  }
}
