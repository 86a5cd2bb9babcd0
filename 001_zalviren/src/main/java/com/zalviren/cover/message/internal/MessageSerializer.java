/*
 * Converts messages to and from JSON strings. Each call builds a fresh ObjectMapper with three
 * parts: the property filter and ordering modifier, a Semver codec that stores versions as their
 * original text, and default typing that writes a __type class name for message types. That type
 * name lets deserialize rebuild the concrete subclass from a BaseMessage target.
 */
package com.zalviren.cover.message.internal;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vdurmont.semver4j.Semver;

import lombok.SneakyThrows;

public class MessageSerializer {

  private static class SemverJsonSerializer extends JsonSerializer<Semver> {
    @Override
    @SneakyThrows
    public void serialize(Semver value, JsonGenerator gen, SerializerProvider serializers) {
      // Writes the text the version was parsed from, so 4.6 is written back as 4.6.
      gen.writeString(value.getOriginalValue());
    }

  }

  private static class SemverJsonDeserializer extends JsonDeserializer<Semver> {
    @Override
    @SneakyThrows
    public Semver deserialize(JsonParser p, DeserializationContext ctxt) {
      // LOOSE parsing accepts short versions such as 4.6, which the serializer may have written.
      return new Semver(ctxt.readValue(p, String.class), Semver.SemverType.LOOSE);
    }
  }

  @SneakyThrows
  public static String serialize(BaseMessage message) {
    final ObjectMapper objectMapper = createObjectMapper();
    return objectMapper.writeValueAsString(message);
  }

  private static ObjectMapper createObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    SimpleModule module = new SimpleModule();
    module.setSerializerModifier(new MessageAsBeanSerializerModifier());
    module.addSerializer(Semver.class, new SemverJsonSerializer());
    module.addDeserializer(Semver.class, new SemverJsonDeserializer());
    objectMapper.registerModule(module);

    // Polymorphic type ids are accepted only for subtypes of BaseMessage.
    BasicPolymorphicTypeValidator ptv = BasicPolymorphicTypeValidator.builder().allowIfSubType(BaseMessage.class).build();
    objectMapper.setDefaultTyping(new MessageTypeResolverBuilder(ptv));
    // Lets beans with no serializable properties be written as empty objects instead of raising an
    // error.
    objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    return objectMapper;
  }

  @SneakyThrows
  public static BaseMessage deserialize(String json) {
    final ObjectMapper objectMapper = createObjectMapper();
    return objectMapper.readValue(json, BaseMessage.class);
  }
}
