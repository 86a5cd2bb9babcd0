/*
 * Configures default typing so that only message types carry a type id. That id is the fully
 * qualified class name, written as a __type property inside the object.
 */
package com.zalviren.cover.message.internal;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

class MessageTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {
  public MessageTypeResolverBuilder(final PolymorphicTypeValidator ptv) {
    super(ObjectMapper.DefaultTyping.EVERYTHING, ptv);
    this.init(JsonTypeInfo.Id.CLASS, null);
    this.inclusion(JsonTypeInfo.As.PROPERTY);
    this.typeProperty("__type");
  }

  @Override
  public boolean useForType(JavaType t) {
    // Narrows EVERYTHING down to BaseMessage and its subtypes, so other values get no type id.
    return t.isTypeOrSubTypeOf(BaseMessage.class);
  }
}
