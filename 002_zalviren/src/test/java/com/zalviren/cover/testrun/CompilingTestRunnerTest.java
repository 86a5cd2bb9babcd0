package com.zalviren.cover.testrun;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.system.CompilationError;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.verification.TestCompilationMessage;
import com.zalviren.cover.message.verification.TestExecutionMessage;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A written test class is verified: compiled under a fresh name into the output directory and run
 * in a sandbox with JUnit Jupiter.
 */
public class CompilingTestRunnerTest {

  private static final ClassUnderTest CALC =
      new ClassUnderTest(Member.of("com.example.Calc", "add", "(II)I"));

  /** The runners load JUnit through the isolation jar that the build makes beside this module. */
  @BeforeAll
  public static void isolationJar() throws Exception {
    try (Stream<Path> jars = Files.list(Paths.get("../isolation/target"))) {
      System.setProperty("com.zalviren.springIsolationJar", jars
          .filter(jar -> jar.getFileName().toString().matches("cover-isolation-.*\\.jar"))
          .findFirst().orElseThrow().toAbsolutePath().toString());
    }
  }

  private static String testClass(String body) {
    return "package com.example;\n"
        + "import org.junit.Test;\n"
        + "import static org.junit.Assert.assertEquals;\n"
        + "public class CalcTest {\n"
        + "  @Test\n"
        + "  public void testAdd() {\n"
        + "    " + body + "\n"
        + "  }\n"
        + "}\n";
  }

  private static void verify(Path dir, String source) throws Exception {
    Path file = dir.resolve("CalcTest.java");
    Files.write(file, source.getBytes());
    Path out = Files.createDirectories(dir.resolve("classes"));
    Classpath classpath = Classpath.buildClasspath().withEntries(
        Paths.get(org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    try (TestSandbox sandbox = new TestSandbox(
        new URLClassLoader(new URL[] {out.toUri().toURL()}, CompilingTestRunnerTest.class.getClassLoader()),
        JUnitVersion.JUnit4point13)) {
      new CompilingTestRunner(out, classpath, ComplianceLevel.JDK11)
          .run(CALC, "com.example.CalcTest", file, sandbox);
    }
  }

  @Test
  void aPassingTestClassCompilesAndRuns(@TempDir Path dir) {
    assertDoesNotThrow(() -> verify(dir, testClass("assertEquals(4, 2 + 2);")));
  }

  @Test
  void aTestThatDoesNotCompileOrFailsIsRejected(@TempDir Path dir) {
    BaseException compile =
        assertThrows(BaseException.class, () -> verify(dir, testClass("assertEquals(4, missing());")));
    TestCompilationMessage message =
        assertInstanceOf(TestCompilationMessage.class, compile.getBaseMessage());
    CompilationError error = message.compilerErrors.get(0);
    // the error is tied to the test method it stands in, under the class's fresh name
    assertEquals(7, error.line);
    assertEquals("testAdd()", error.methodSignature);

    BaseException run =
        assertThrows(BaseException.class, () -> verify(dir, testClass("assertEquals(5, 2 + 2);")));
    TestExecutionMessage failed = assertInstanceOf(TestExecutionMessage.class, run.getBaseMessage());
    assertInstanceOf(AssertionError.class, failed.getCause());
  }

  @Test
  void aRunInterruptedWhileItsTestRunsKeepsTheInterrupt(@TempDir Path dir) throws Exception {
    Thread caller = Thread.currentThread();
    Path out = dir.resolve("classes");
    // interrupts the run once the test class is compiled and running
    Thread interrupter = new Thread(() -> {
      try {
        while (!Files.isDirectory(out.resolve("com/example"))) {
          Thread.sleep(50);
        }
        Thread.sleep(1000);
        caller.interrupt();
      } catch (InterruptedException e) {
        // the run ended first
      }
    });
    interrupter.start();
    boolean interrupted;
    try {
      BaseException run = assertThrows(BaseException.class, () -> verify(dir,
          testClass("try { Thread.sleep(5000); } catch (InterruptedException e) { }")));
      TestExecutionMessage failed = assertInstanceOf(TestExecutionMessage.class, run.getBaseMessage());
      assertInstanceOf(InterruptedException.class, failed.getCause());
    } finally {
      interrupted = Thread.interrupted();
      interrupter.interrupt();
      interrupter.join();
    }
    assertTrue(interrupted);
  }

  /** A JUnit 4 test that sleeps until it is interrupted. */
  public static class Sleeper {
    static final CountDownLatch INTERRUPTED = new CountDownLatch(1);

    @org.junit.Test
    public void sleeps() {
      try {
        Thread.sleep(60_000);
      } catch (InterruptedException e) {
        INTERRUPTED.countDown();
      }
    }
  }

  @Test
  void aRunPastItsTimeoutIsInterrupted() throws Exception {
    try (TestSandbox sandbox = new TestSandbox(
        CompilingTestRunnerTest.class.getClassLoader(), JUnitVersion.JUnit4point13)) {
      ExecutionResult2 result = ExecutionResult2.execute(
          ExecutionTask.create(Sleeper.class.getName(), sandbox), Duration.ofMillis(500));
      assertInstanceOf(TimeoutException.class, result.failures.get(0));
      assertTrue(Sleeper.INTERRUPTED.await(10, TimeUnit.SECONDS));
    }
  }
}
