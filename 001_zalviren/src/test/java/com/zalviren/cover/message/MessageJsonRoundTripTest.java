package com.zalviren.cover.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.exception.NonSerializableException;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/**
 * Every message that offers createTestInstances is written to JSON through BaseMessage.toJson and
 * read back through BaseMessage.fromJson, as the services do when they pass messages around: it
 * must come back as the same class with the same text.
 */
class MessageJsonRoundTripTest {

  @Test
  void everyMessageFamilyRoundTripsThroughJson() throws Exception {
    Set<String> families = new TreeSet<>();
    List<String> failures = new ArrayList<>();
    try (ScanResult scan =
        new ClassGraph().enableClassInfo().acceptPackages("com.zalviren.cover.message").scan()) {
      for (ClassInfo info : scan.getSubclasses(BaseMessage.class.getName())) {
        Class<?> type = info.loadClass();
        // Messages marked NonSerializableException hold live exceptions and are never read back.
        if (Modifier.isAbstract(type.getModifiers())
            || NonSerializableException.class.isAssignableFrom(type)) {
          continue;
        }
        Method factory;
        try {
          factory = type.getDeclaredMethod("createTestInstances");
        } catch (NoSuchMethodException e) {
          continue;
        }
        factory.setAccessible(true);
        for (Object instance : (List<?>) factory.invoke(null)) {
          BaseMessage message = (BaseMessage) instance;
          String json = BaseMessage.toJson(message);
          try {
            BaseMessage back = BaseMessage.fromJson(json);
            assertSame(type, back.getClass(), json);
            assertEquals(message.getMessage(), back.getMessage(), json);
          } catch (Throwable t) {
            failures.add(type.getName() + ": " + t);
          }
        }
        families.add(type.getPackage().getName());
      }
    }
    assertEquals(List.of(), failures);
    // One family a package: coverage report, detector, environment, internal exception, licensing,
    // limitation, preflight, testability, upload, validation, verification.
    assertEquals(11, families.size(), families.toString());
  }

  @Test
  void causeSurvivesTheRoundTrip() {
    BaseMessage message = new com.zalviren.cover.message.environment.OutOfMemoryMessage(
        new IOException("disk full"));
    BaseMessage back = BaseMessage.fromJson(message.jsonOf());
    assertTrue(back.hasCause(IOException.class));
    assertFalse(back.hasCause(IllegalStateException.class));
    assertEquals(message.getCauseMessage(), back.getCauseMessage());
  }

  @Test
  void jsonNamingAnotherClassIsRefused() {
    String json = "{\"__type\":\"java.util.ArrayList\"}";
    assertThrows(Exception.class, () -> BaseMessage.fromJson(json));
  }
}
