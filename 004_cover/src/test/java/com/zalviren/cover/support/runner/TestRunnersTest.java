package com.zalviren.cover.support.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.isolation.IsolationProxyFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the sample test classes through the runners, with JUnit reached through the isolation jar
 * that the build makes (named by com.zalviren.springIsolationJar).
 */
class TestRunnersTest {

  /** What reaches the console while the runners run. */
  private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

  static {
    // Installed before the console gate wraps System.out, so that it sees what passes the gate.
    final PrintStream original = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        console.write(b);
        original.write(b);
      }
    }, true));
  }

  /** The user's class loader: a child of the class loader that holds JUnit and the samples. */
  private static final ClassLoader userLoader =
      new URLClassLoader(new URL[0], TestRunnersTest.class.getClassLoader());

  @Test
  void junit4RunnerReportsNoFailureForAPassingClassAndMutesItsOutput() {
    final List<Throwable> failures =
        RunnerType.JUnit4.getRunner(userLoader).runTest(JUnitSamples.PassingJUnit4.class, null);

    assertEquals(List.of(), failures);
    assertFalse(console.toString().contains("printed by a JUnit 4 test"));
    final IsolationProxyFactory factory = IsolationProxyFactory.forLoader(userLoader);
    assertTrue(factory.isValid());
    assertNotSame(getClass().getClassLoader(), factory.getLoader());
  }

  @Test
  void junit4RunnerReportsEachFailureOfTheClassOrOnlyTheSelectedMethod() {
    final TestRunner runner = RunnerType.JUnit4.getRunner(userLoader);

    final List<Throwable> failures = runner.runTest(JUnitSamples.FailingJUnit4.class, null);
    assertEquals(1, failures.size());
    assertInstanceOf(AssertionError.class, failures.get(0));
    assertTrue(failures.get(0).getMessage().contains("junit4 expected"));

    assertEquals(List.of(), runner.runTest(JUnitSamples.FailingJUnit4.class, "passes"));
  }

  @Test
  void junit5RunnerReportsNoFailureForAPassingClassAndMutesItsOutput() {
    final List<Throwable> failures =
        RunnerType.JUnit5.getRunner(userLoader).runTest(JUnitSamples.PassingJUnit5.class, null);

    assertEquals(List.of(), failures);
    assertFalse(console.toString().contains("printed by a JUnit 5 test"));
  }

  @Test
  void junit5RunnerReportsFailuresRunsJUnit4ClassesAndRejectsUnknownMethods() {
    final TestRunner runner = RunnerType.JUnit5.getRunner(userLoader);

    final List<Throwable> failures = runner.runTest(JUnitSamples.FailingJUnit5.class, null);
    assertEquals(1, failures.size());
    assertEquals("junit5 failure", failures.get(0).getMessage());

    assertEquals(List.of(), runner.runTest(JUnitSamples.FailingJUnit5.class, "passes"));
    // JUnit 4 classes go through the Vintage engine.
    assertEquals(1, runner.runTest(JUnitSamples.FailingJUnit4.class, null).size());
    assertInstanceOf(IllegalArgumentException.class,
        runner.runTest(JUnitSamples.FailingJUnit5.class, "missing").get(0));
  }

  @Test
  void defaultRunnerInvokesTheMethodAndReturnsWhatItThrew() {
    final TestRunner runner = RunnerType.None.getRunner(userLoader);

    assertEquals(List.of(), runner.runTest(JUnitSamples.FailingJUnit4.class, "passes"));
    final List<Throwable> failures = runner.runTest(JUnitSamples.FailingJUnit4.class, "fails");
    assertInstanceOf(InvocationTargetException.class, failures.get(0));
    assertInstanceOf(AssertionError.class, failures.get(0).getCause());
    assertInstanceOf(NoSuchMethodException.class,
        runner.runTest(JUnitSamples.FailingJUnit4.class, "missing").get(0));
  }
}
