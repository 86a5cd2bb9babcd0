package com.zalviren.cover.exception.internal;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

/**
 * Adds class-name type info only to throwables, stored in the "__type" property that the
 * serializer modifier keeps.
 */
class ExceptionTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {
  public ExceptionTypeResolverBuilder(final PolymorphicTypeValidator ptv) {
    super(ObjectMapper.DefaultTyping.EVERYTHING, ptv);
    this.init(JsonTypeInfo.Id.CLASS, null);
    this.inclusion(JsonTypeInfo.As.PROPERTY);
    this.typeProperty("__type");
  }

  @Override
  public boolean useForType(JavaType t) {
    return t.isTypeOrSubTypeOf(Throwable.class);
  }
}
