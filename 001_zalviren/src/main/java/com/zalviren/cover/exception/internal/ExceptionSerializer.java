/*
 * Turns a BaseException into JSON and back with Jackson, building a new ObjectMapper for each call
 * so that both directions use the same configuration. The mapper gets a custom deserializer for
 * InvocationTargetException, a serializer modifier, and a default-typing resolver whose validator
 * accepts only Throwable subtypes. Checked Jackson exceptions escape unchecked through
 * @SneakyThrows.
 */
package com.zalviren.cover.exception.internal;

import com.zalviren.cover.exception.BaseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.reflect.InvocationTargetException;

import lombok.SneakyThrows;

public class ExceptionSerializer {

  @SneakyThrows
  public static String serialize(BaseException ex) {
    ObjectMapper objectMapper = createObjectMapper();
    return objectMapper.writeValueAsString(ex);
  }

  private static ObjectMapper createObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    SimpleModule simpleModule = new SimpleModule();

    simpleModule.addDeserializer(
        InvocationTargetException.class,
        new LegacyExceptionDeserializer(InvocationTargetException.class));
    simpleModule.setSerializerModifier(new ExceptionAsBeanSerializerModifier());
    objectMapper.registerModule(simpleModule);
    BasicPolymorphicTypeValidator ptv =
        BasicPolymorphicTypeValidator.builder().allowIfSubType(Throwable.class).build();
    objectMapper.setDefaultTyping(new ExceptionTypeResolverBuilder(ptv));
    return objectMapper;
  }

  @SneakyThrows
  public static BaseException deserialize(String json) {
    ObjectMapper objectMapper = createObjectMapper();
    return objectMapper.readValue(json, BaseException.class);
  }
}
