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

/** Serializes and deserializes any message to / from JSON. */
public class MessageSerializer {

  /** Writes a Semver as its original string value. */
  private static class SemverJsonSerializer extends JsonSerializer<Semver> {
    @SneakyThrows
    @Override
    public void serialize(Semver semver, JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) {
      // Writes the original string rather than a normalised form, so a loosely written version
      // comes back unchanged.
      jsonGenerator.writeString(semver.getOriginalValue());
    }
  }

  /** Reads a Semver from a JSON string using loose parsing. */
  private static class SemverJsonDeserializer extends JsonDeserializer<Semver> {
    @SneakyThrows
    @Override
    public Semver deserialize(JsonParser jsonParser,
                              DeserializationContext deserializationContext) {
      // LOOSE parsing accepts versions that strict semver rejects, such as "1.2" with no patch
      // part.
      return new Semver(
          deserializationContext.readValue(jsonParser, String.class),
          Semver.SemverType.LOOSE);
    }
  }

  /** JSON-serialize an instance of {@link BaseMessage}. */
  @SneakyThrows
  public static String serialize(BaseMessage message) {
    // A new mapper is built for each call. Serializing and deserializing both use
    // createObjectMapper, so they always share the same configuration.
    return createObjectMapper().writeValueAsString(message);
  }

  private static ObjectMapper createObjectMapper() {
    ObjectMapper mapper = new ObjectMapper();

    SimpleModule serializerModule = new SimpleModule();
    serializerModule.setSerializerModifier(new MessageAsBeanSerializerModifier());
    serializerModule.addSerializer(Semver.class, new SemverJsonSerializer());
    serializerModule.addDeserializer(Semver.class, new SemverJsonDeserializer());
    mapper.registerModule(serializerModule);

    // Default typing restricted to subtypes of BaseMessage.
    BasicPolymorphicTypeValidator validator =
        BasicPolymorphicTypeValidator.builder()
            .allowIfSubType(BaseMessage.class)
            .build();
    // Type information is written and accepted only for subtypes of BaseMessage. JSON that names
    // any other class is rejected on read.
    mapper.setDefaultTyping(new MessageTypeResolverBuilder(validator));

    // Don't fail on beans without serializable properties.
    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    return mapper;
  }

  /** De-serialize a JSON string to an instance of {@link BaseMessage}. */
  @SneakyThrows
  public static BaseMessage deserialize(String jsonMessage) {
    // The type information written by serialize picks the concrete message class; reading as
    // BaseMessage depends on it.
    return createObjectMapper().readValue(jsonMessage, BaseMessage.class);
  }
}
