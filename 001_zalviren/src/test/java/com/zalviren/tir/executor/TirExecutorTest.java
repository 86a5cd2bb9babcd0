package com.zalviren.tir.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A TIR test replayed against a small class under test. The full replay runs in the sandbox, whose
 * rules are hidden, and each call it makes looks up the hidden clock-method map: the tests start
 * behind the sandbox with the statement executor on the executor's own state, as TirExecutor runs
 * it, and see where the hidden resources stop the rest.
 */
@Timeout(60)
class TirExecutorTest {

  @BeforeAll
  static void isolationJar(@TempDir Path directory) {
    // The helper opens the isolation class loader; an isolation jar without Mockito leaves the
    // replay without a Mockito proxy, which a TIR without mocks does not need.
    System.setProperty(
        "com.zalviren.springIsolationJar", directory.resolve("isolation.jar").toUri().toString());
  }

  /** The TIR calls ReplayTarget.half(value) as its act step. */
  private static Tir halfOf(int value) {
    TestTirBuilder builder =
        TestTirBuilder.create(new ClassLoaderProvider(TirExecutorTest.class.getClassLoader()));
    return builder.act(
        builder.invokeStatic(ReplayTarget.class, "half", "(I)I", builder.immediate(value)));
  }

  private static InvocationHelper helperFor(Tir tir) {
    return new InvocationHelper.DefaultHelperFactory()
        .createHelper(
            tir.getClassInfo(),
            tir.getDiAttribute(),
            tir.getMutType().getDefiningType(),
            new SingleClassFilter(ReplayTarget.class));
  }

  /** The steps, run as TirExecutor runs them once the sandbox is up. */
  private static ExecutionResult runSteps(Tir tir) {
    return StepRun.run(tir, helperFor(tir));
  }

  @Test
  void replayGivesTheThrownException() {
    ExecutionResult result = runSteps(halfOf(-2));

    assertTrue(result.actCalled());
    assertTrue(result.mutThrew());
    assertInstanceOf(IllegalArgumentException.class, result.mutThrowable);
    assertEquals("negative: -2", result.mutThrowable.getMessage());
    assertNull(result.returnValue);
  }

  @Test
  void aReturningCallStopsAtTheHiddenClockMethodMap() {
    // MethodInvoker answers a clock method from the clock-method map, an encrypted resource this
    // build does not ship: the class holding it fails to load.
    assertThrows(LinkageError.class, () -> runSteps(halfOf(8)));
  }

  @Test
  void theFullReplayStopsAtTheHiddenSandboxRules() {
    Tir tir = halfOf(8);
    // The sandbox's security manager reads the encrypted internal rules and fails to load.
    assertThrows(
        LinkageError.class,
        () -> TirExecutor.executeWithTimeout(tir, -1, helperFor(tir), false, false, false, true, 10_000));
  }
}
