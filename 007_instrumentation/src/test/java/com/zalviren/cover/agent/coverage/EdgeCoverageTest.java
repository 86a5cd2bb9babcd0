package com.zalviren.cover.agent.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.instrumentation.Instrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Registers the fuzz-test transformers with the agent (the surefire JVM runs with {@code
 * -javaagent}), loads a copy of {@link Branches} through them and checks the edges that the
 * coverage hooks feed into {@link EdgeCoverageRuntime}, the way the fuzzer's coverage trackers use them: a run
 * adds coverage only when it takes an edge that earlier runs did not.
 */
class EdgeCoverageTest {

  /** A loader for user code: the agent's transformers instrument what it defines. */
  static final class UserCodeLoader extends ClassLoader {
    UserCodeLoader() {
      super(EdgeCoverageTest.class.getClassLoader());
    }

    Class<?> define(Class<?> original) throws IOException {
      try (InputStream in = original.getResourceAsStream(original.getSimpleName() + ".class")) {
        byte[] bytes = in.readAllBytes();
        return defineClass(original.getName(), bytes, 0, bytes.length);
      }
    }
  }

  private static Method sign;
  private static Method parse;
  private static Method length;
  private static Method hash;

  @BeforeAll
  static void load() throws Exception {
    Instrumentation.registerFuzztestAgents();
    Class<?> branches = new UserCodeLoader().define(Branches.class);
    sign = branches.getMethod("sign", int.class);
    parse = branches.getMethod("parse", String.class);
    length = branches.getMethod("length", String.class);
    hash = branches.getMethod("hash", String.class);
  }

  /** One run, as the executors do it: reset, run, take the edges of the run. */
  private static EdgeCoverage run(Method method, Object argument) throws Exception {
    BlockCoverageRuntime.reset();
    method.invoke(null, argument);
    return EdgeCoverageRuntime.getPathCounters().getImmutableCopy();
  }

  @Test
  void onlyARunThatTakesAnotherBranchAddsCoverage() throws Exception {
    EdgeCoverage suite = new EdgeCoverage();
    assertTrue(suite.addAll(run(sign, 5)));

    assertTrue(suite.containsAll(run(sign, 7)));
    assertFalse(suite.addAll(run(sign, 7)));

    EdgeCoverage negative = run(sign, -3);
    assertFalse(suite.containsAll(negative));
    assertTrue(suite.addAll(negative));
    assertFalse(suite.containsAll(run(sign, 0)));
  }

  @Test
  void aThrowCaughtInTheMethodIsAPathOfItsOwn() throws Exception {
    EdgeCoverage suite = new EdgeCoverage();
    suite.addAll(run(parse, "12"));
    assertTrue(suite.containsAll(run(parse, "34")));
    assertFalse(suite.containsAll(run(parse, "x")));
  }

  @Test
  void throwsLeavingTwoMethodsAtTheSameInstructionAreDifferentPaths() throws Exception {
    EdgeCoverage suite = new EdgeCoverage();
    suite.addAll(run(length, "text"));
    assertThrows(InvocationTargetException.class, () -> run(hash, null));
    suite.addAll(EdgeCoverageRuntime.getPathCounters().getImmutableCopy());
    assertThrows(InvocationTargetException.class, () -> run(length, null));
    assertFalse(suite.containsAll(EdgeCoverageRuntime.getPathCounters()));
  }

  @Test
  void resetStartsANewSetAndLeavesTheOldOneAlone() throws Exception {
    BlockCoverageRuntime.reset();
    sign.invoke(null, 1);
    EdgeCoverage first = EdgeCoverageRuntime.getPathCounters();
    String before = first.toString();

    BlockCoverageRuntime.reset();
    assertTrue(EdgeCoverageRuntime.getPathCounters().isEmpty());
    sign.invoke(null, -1);
    assertEquals(before, first.toString());
    assertThrows(UnsupportedOperationException.class,
        () -> first.getImmutableCopy().addAll(EdgeCoverageRuntime.getPathCounters()));
  }
}
