/*
 * Turns each queued generated test into a test class result, reports every result and keeps only
 * the tests whose result carries no error. run walks the input list once, sharing one collector
 * built from the environment across all tests. An empty list produces a warning to both the
 * reporter and the log instead. getGeneratedTests exposes the kept tests, so it is meaningful only
 * after run has filled the list.
 */
package com.zalviren.cover.combination;

import com.zalviren.combiner.collector.JdtCollector;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.cover.api.Analysis;
import com.zalviren.combiner.combination.CombinationException;
import com.zalviren.cover.api.ErrorReporter;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.cover.log.LogOnInvocation;
import com.zalviren.cover.results.GeneratedTest;
import com.zalviren.cover.results.TestClassResult;
import com.zalviren.cover.logging.LogSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class CombinationTask implements Task2 {

  private static final Logger logger = LogSupport.getLogger(CombinationTask.class);

  private final List<GeneratedTest> tests;

  private final ErrorReporter reporter;

  private final Analysis settings;

  private final CombinerEnvironment environment;

  private final List<GeneratedTest> generatedTests;

  public CombinationTask(List<GeneratedTest> tests, ErrorReporter reporter, Analysis settings,
      CombinerEnvironment environment) {
    this.tests = tests;
    this.reporter = reporter;
    this.settings = settings;
    this.environment = environment;
    generatedTests = new ArrayList<>();
  }

  @LogOnInvocation
  @Cancellable
  public void run() throws CombinationException {
    // One collector serves every test in this run rather than being rebuilt per test.
    JdtCollector collector = new JdtCollector(environment);

    if (tests.isEmpty()) {
      reporter.reportWarning(Messages.warnings_no_tests_generated_title,
          Messages.warnings_no_tests_generated_content);
      logger.warn(Messages.warnings_no_tests_generated_title);
    } else {
      for (GeneratedTest test : tests) {
        TestClassResult classResult;
        try {
          classResult = TestGenerator.generateTest(test, collector);
        } catch (IllegalArgumentException iae) {
          // A test without a JdtTestGenerator makes TestGenerator throw here, which aborts the
          // remaining tests; results already reported stay reported.
          throw new CombinationException(
              Messages.exceptions_cannot_generate_test_class_name, iae);
        }

        reporter.reportResult(classResult);

        // Only add the generated test into the result list if the combination was successful
        if (classResult.getError() == null) {
          // The list is created only in the constructor, so entries accumulate if run is called
          // more than once.
          generatedTests.add(test);
        }
      }
    }
  }

  /**
   * Get the generated tests.
   *
   * @return a list of the generated tests
   */
  public final List<GeneratedTest> getGeneratedTests() {
    // A read-only view rather than a copy, so it reflects tests added later.
    return Collections.unmodifiableList(generatedTests);
  }
}
