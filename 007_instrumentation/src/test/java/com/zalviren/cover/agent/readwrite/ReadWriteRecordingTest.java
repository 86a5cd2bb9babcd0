package com.zalviren.cover.agent.readwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.instrumentation.Instrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Registers the fuzz-test transformers with the agent (the surefire JVM runs with {@code
 * -javaagent}), loads a copy of {@link Account} through them and checks what {@link Runtime}
 * records: field and array accesses, the virtual accesses and aliases of the JDK calls that go
 * through {@link RuntimeWrappers}, and the observed values.
 */
class ReadWriteRecordingTest {

  /** A loader for user code: the agent's transformers instrument what it defines. */
  static final class UserCodeLoader extends ClassLoader implements CodeUnderTestClassLoaderMarker {
    UserCodeLoader() {
      super(ReadWriteRecordingTest.class.getClassLoader());
    }

    Class<?> define(Class<?> original) throws IOException {
      try (InputStream in = original.getResourceAsStream(original.getSimpleName() + ".class")) {
        byte[] bytes = in.readAllBytes();
        return defineClass(original.getName(), bytes, 0, bytes.length);
      }
    }
  }

  private Class<?> accountClass;
  private Object account;

  @BeforeAll
  static void registerPipeline() {
    Instrumentation.registerFuzztestAgents();
  }

  @BeforeEach
  void load() throws Exception {
    UserCodeLoader loader = new UserCodeLoader();
    loader.define(org.sample.Labels.class);
    accountClass = loader.define(Account.class);
    account = accountClass.getConstructor().newInstance();
  }

  @AfterEach
  void stopAll() {
    Runtime.stopRecordingReads();
    Runtime.stopRecordingWrites();
    if (Runtime.recordValuesForClass != null) {
      Runtime.stopRecordingValues();
    }
  }

  private Object call(String method, Object... args) throws Exception {
    for (Method m : accountClass.getMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        try {
          return m.invoke(account, args);
        } catch (InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  private Object field(String name) throws Exception {
    Field f = accountClass.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(account);
  }

  @Test
  void arrayWritesAndFieldAndArrayReadsAreRecorded() throws Exception {
    Runtime.startRecordingWrites();
    call("deposit", 5);
    Set<Access> writes = Runtime.stopRecordingWrites();

    assertTrue(writes.contains(new Access(field("history"), "1")), writes.toString());

    Runtime.startRecordingReads();
    assertEquals(10, call("total"));
    Set<Access> reads = Runtime.stopRecordingReads();

    assertTrue(reads.contains(new Access(account, "balance")), reads.toString());
    assertTrue(reads.contains(new Access(account, "history")), reads.toString());
    assertTrue(reads.contains(new Access(field("history"), "1")), reads.toString());
    assertFalse(reads.contains(new Access(field("history"), "0")), reads.toString());
  }

  @Test
  void wrappedCollectionCallsRecordVirtualAccesses() throws Exception {
    Object owners = field("owners");

    Runtime.startRecordingWrites();
    call("addOwner", "ann");
    Set<Access> writes = Runtime.stopRecordingWrites();
    assertTrue(writes.contains(new Access(owners, "<data>")), writes.toString());

    Runtime.startRecordingReads();
    assertEquals(true, call("hasOwner", "ann"));
    Set<Access> reads = Runtime.stopRecordingReads();
    assertTrue(reads.contains(new Access(owners, "<data>")), reads.toString());
  }

  @Test
  void writesThroughAnIteratorCountAsWritesOfItsCollection() throws Exception {
    call("addOwner", "ann");
    Object owners = field("owners");

    Runtime.startRecordingWrites();
    call("removeFirstOwner");
    Set<Access> writes = Runtime.stopRecordingWrites();

    assertTrue(writes.contains(new Access(owners, "<data>")), writes.toString());
  }

  @Test
  void aReadableFillingABufferWritesTheBuffer() throws Exception {
    CharBuffer target = CharBuffer.allocate(8);

    Runtime.startRecordingWrites();
    assertEquals(3, call("readInto", new StringReader("abc"), target));
    Set<Access> writes = Runtime.stopRecordingWrites();

    assertTrue(writes.contains(new Access(target, "<data>")), writes.toString());
  }

  @Test
  void readsAndWritesShareOneRecordingUntilBothStop() throws Exception {
    Runtime.startRecordingWrites();
    Runtime.startRecordingReads();
    assertNotNull(Runtime.stopRecordingReads());
    call("deposit", 1);
    Set<Access> writes = Runtime.stopRecordingWrites();

    assertTrue(writes.contains(new Access(account, "balance")), writes.toString());
    assertNull(Runtime.stopRecordingWrites());
  }

  @Test
  void observedValuesAreRecordedForTheClassUnderTest() throws Exception {
    Runtime.startRecordingValues(accountClass);
    call("isAdmin", "root");
    call("isCode", "42");
    call("isCode", "x");
    Runtime.RecordedValues values = Runtime.stopRecordingValues();

    assertTrue(values.stringValues.contains("admin"), values.stringValues.toString());
    // The argument of the wrapped String.equals reaches the runtime with the calling class.
    assertTrue(values.stringValues.contains("root"), values.stringValues.toString());
    assertEquals("[0-9]+", values.patternValues.get(0).pattern());
    assertTrue(values.regexInputValues.contains("42"), values.regexInputValues.toString());
    assertTrue(values.regexInputValues.contains(null), values.regexInputValues.toString());
    assertFalse(values.regexInputValues.contains("x"), values.regexInputValues.toString());
  }

  @Test
  void valuesOfClassesInOtherPackagesAreNotRecorded() throws Exception {
    Runtime.startRecordingValues(accountClass);
    assertEquals("outsideinside", call("describe"));
    Runtime.RecordedValues values = Runtime.stopRecordingValues();

    assertTrue(values.stringValues.contains("inside"), values.stringValues.toString());
    assertFalse(values.stringValues.contains("outside"), values.stringValues.toString());
  }

  @Test
  void valueRecordingRefusesClassesThatAreNotInstrumented() {
    assertThrows(RuntimeException.class, () -> Runtime.startRecordingValues(Account.class));
  }
}
