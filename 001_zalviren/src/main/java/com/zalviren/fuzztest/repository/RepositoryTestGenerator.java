package com.zalviren.fuzztest.repository;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.extract.ExtractionOptions;
import com.zalviren.cover.ris.extract.SpringMode;
import com.zalviren.cover.ris.extract.TestPrinter;
import com.zalviren.cover.ris.arrange.ReplacementPair;
import com.zalviren.cover.ris.trace.TraceReader;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.fuzztest.generation2.TestInputSource;
import com.zalviren.tir.Tir;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

/**
 * Test input source backed by a {@link TestPrinter}.
 */
public class RepositoryTestGenerator implements TestInputSource {
  static {
    // Runs once when the class loads; the logger it returns is not stored.
    LogSupport.getLogger(RepositoryTestGenerator.class);
  }

  private final TraceReader reader;
  private final ClassInfoIndex repositoryInfo;
  private final ExtractionOptions config;

  private RepositoryTestGenerator(
      TraceReader reader,
      ClassInfoIndex repositoryInfo,
      ExtractionOptions config) {
    this.reader = reader;
    this.repositoryInfo = repositoryInfo;
    this.config = config;
  }

  /**
   * Generate test inputs for the code under test.
   *
   * @param firstTest Replacement pair whose original call is the method under
   *                  test.
   * @param targetCount Maximum number of tests to return.
   * @return Tests for the method under test.
   */
  @Override
  public final List<Tir> generateInputs(ReplacementPair firstTest, int targetCount) {
    // The method under test is identified by the executable of the pair's original call.
    MethodSignature targetMethod = MethodSignature.fromExecutable(firstTest.getOriginal().getExecutable());
    // A new printer is built for every call, from the reader, index and options fixed at
    // construction.
    TestPrinter printer = TestPrinter.create(reader, repositoryInfo, config);
    TestPrinter.TestResult testResult = printer.printTests(targetMethod);
    // A printing error is rethrown instead of returning any tests, so callers never get a partial
    // list.
    if (testResult.hasError()) {
      throw testResult.error;
    }

    // This caps the result at targetCount. For example, 7 printed tests with targetCount 3 return
    // the first 3. The sublist is a view backed by the printer's list, not a copy. A negative
    // targetCount throws IndexOutOfBoundsException.
    if (testResult.tests.size() <= targetCount) {
         return testResult.tests;
    } else {
        return testResult.tests.subList(0, targetCount);
    }
  }

  /**
   * Create a test input source without a Spring context configuration.
   *
   * @param reader Execution trace reader.
   * @param timeout Timeout passed to the extraction options.
   * @param options Collection passed to the extraction options.
   * @param repositoryInfo Class information index.
   * @return New test input source.
   */
  @CallsUserCodeUnprotected
  public static TestInputSource create(
      TraceReader reader,
      Duration timeout,
      Collection<String> options,
      ClassInfoIndex repositoryInfo) {
    // Extraction stays enabled and Spring mode is NONE, so no context configuration, profiles or
    // flag are set.
    ExtractionOptions config = ExtractionOptions
        .builder()
        .withoutExtraction(false)
        .timeout(timeout)
        .withCollection(options)
        .springMode(SpringMode.NONE)
        .build();
    return new RepositoryTestGenerator(reader, repositoryInfo, config);
  }

  /**
   * Create a test input source using the context configuration Spring mode.
   *
   * @param reader Execution trace reader.
   * @param timeout Timeout passed to the extraction options.
   * @param classes Collection passed to the extraction options.
   * @param profiles Profiles passed to the extraction options.
   * @param includeContext Flag passed to the extraction options.
   * @param repositoryInfo Class information index.
   * @return New test input source.
   */
  @CallsUserCodeUnprotected
  public static TestInputSource createWithContextConfig(
      TraceReader reader,
      Duration timeout,
      Collection<String> classes,
      List<String> profiles,
      boolean includeContext,
      ClassInfoIndex repositoryInfo) {
    // Same options as create, plus profiles and the include flag, under the context configuration
    // Spring mode.
    ExtractionOptions config = ExtractionOptions
        .builder()
        .withoutExtraction(false)
        .timeout(timeout)
        .withCollection(classes)
        .profiles(profiles)
        .springMode(SpringMode.CONTEXT_CONFIG)
        .withFlag(includeContext)
        .build();
    return new RepositoryTestGenerator(reader, repositoryInfo, config);
  }
}
