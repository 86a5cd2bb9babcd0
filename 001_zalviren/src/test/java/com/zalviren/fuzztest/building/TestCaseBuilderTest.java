package com.zalviren.fuzztest.building;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.tir.Tir;
import com.zalviren.tir.executor.ExecutionResult;
import com.zalviren.tir.executor.StepRun;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fuzz run's seed test: TestCaseBuilder makes a test whose act step calls the method with a
 * default value for each parameter. The steps run as TirExecutor runs them once the sandbox (whose
 * rules are hidden) is up; the method throws with its inputs, since a returning call stops at the
 * hidden clock-method map.
 */
class TestCaseBuilderTest {

  @BeforeAll
  static void isolationJar(@TempDir Path directory) {
    System.setProperty(
        "com.zalviren.springIsolationJar", directory.resolve("isolation.jar").toUri().toString());
  }

  @Test
  void seedTestCallsTheMethodWithDefaultInputs() throws Exception {
    ArgumentFlags method = ArgumentFlags.ofDeclaringClass(SeedTarget.class.getMethod(
        "describe", int.class, char.class, String.class, SeedTarget.Mode.class, Object.class));
    TestCaseBuilder builder =
        new TestCaseBuilder(new ClassLoaderProvider(getClass().getClassLoader()));

    assertNull(builder.createReceiver(method));
    builder.createStatement(method, null);
    Tir tir = builder.build();

    assertTrue(tir.isSkeleton());
    assertEquals(method, tir.getActStep().getMethod());
    ExecutionResult result = run(tir);
    assertTrue(result.actCalled());
    assertInstanceOf(IllegalStateException.class, result.mutThrowable);
    assertEquals("0/a/[]/FIRST/null", result.mutThrowable.getMessage());
  }

  private static ExecutionResult run(Tir tir) {
    InvocationHelper helper = new InvocationHelper.DefaultHelperFactory().createHelper(
        tir.getClassInfo(), tir.getDiAttribute(), tir.getMutType().getDefiningType(),
        new SingleClassFilter(SeedTarget.class));
    return StepRun.run(tir, helper);
  }
}
