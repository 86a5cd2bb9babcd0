package com.zalviren.cover.exception.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Reads a JDK exception that has no bean constructor, such as InvocationTargetException, through
 * its public constructors: (String message), then (), then (Throwable), then (Throwable, String),
 * and restores its stack trace.
 */
class LegacyExceptionDeserializer<T extends Throwable> extends StdDeserializer<T> {

  LegacyExceptionDeserializer(Class<T> exceptionClass) {
    super(exceptionClass);
  }

  @Override
  public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    JsonNode node = p.readValueAsTree();
    String message = node.hasNonNull("message") ? node.get("message").asText() : null;
    T exception = instantiate(message, ctxt);
    if (node.hasNonNull("stackTrace")) {
      exception.setStackTrace(
          ctxt.readTreeAsValue(node.get("stackTrace"), StackTraceElement[].class));
    }
    return exception;
  }

  @SuppressWarnings("unchecked")
  private T instantiate(String message, DeserializationContext ctxt) throws IOException {
    Class<?> type = handledType();
    Class<?>[][] signatures = {
      {String.class}, {}, {Throwable.class}, {Throwable.class, String.class}
    };
    for (Class<?>[] signature : signatures) {
      try {
        Constructor<?> constructor = type.getConstructor(signature);
        Object[] args = new Object[signature.length];
        if (signature.length > 0 && signature[signature.length - 1] == String.class) {
          args[signature.length - 1] = message;
        }
        return (T) constructor.newInstance(args);
      } catch (NoSuchMethodException e) {
        // try the next constructor
      } catch (ReflectiveOperationException e) {
        return (T) ctxt.handleInstantiationProblem(type, message, e);
      }
    }
    return (T) ctxt.handleMissingInstantiator(type, null, null, "no public constructor to use");
  }
}
