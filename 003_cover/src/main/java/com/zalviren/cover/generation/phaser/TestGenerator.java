/*
 * Serves as the PhaserTask callback that turns each coverage object for the current method into a
 * GeneratedTest through TestConverter, using the classpath and options taken from Analysis.
 * resetForMethod must be called before each method: it clears the collected tests and sets the
 * method key that is used both in conversion and in error titles. A conversion that fails with one
 * of the caught exceptions is reported through ErrorReporter and yields no test.
 * reportEssentialTestError reports only outcomes whose status is ERROR.
 */
package com.zalviren.cover.generation.phaser;

import com.zalviren.cover.api.Analysis;
import com.zalviren.cover.api.ErrorReporter;
import com.zalviren.cover.results.GeneratedTest;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.intellij.plugin.preferences.GenerationOutcome;
import com.zalviren.phaser.PhaserStatus;
import com.zalviren.phaser.PhaserTask;
import com.zalviren.phaser.json.CoverageObject;
import com.zalviren.phaser.json.TestObject;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TirGenerationException;
import com.zalviren.cover.logging.LogSupport;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;

public class TestGenerator extends PhaserTask<TestObject> {

  private static final Logger logger = LogSupport.getLogger(TestGenerator.class);

  private final TestConverter converter = new TestConverter();
  /**
   * Holds only the tests for the current method, since resetForMethod clears it.
   */
  public final List<GeneratedTest> generatedTests = new ArrayList<>();
  /**
   * Null until resetForMethod is called, and getTargetName needs it to be set.
   */
  private String currentMethod;
  private final Analysis config;
  private final List<String> classpath;
  private final ErrorReporter listener;

  public TestGenerator(
      final List<String> classpath, final ErrorReporter listener, final Analysis config) {
    this.classpath = classpath;
    this.listener = listener;
    this.config = config;
  }

  /**
   * Other statuses are ignored. The message is built from the failure's summary and detail, and
   * the title names the target derived from currentMethod.
   */
  public final void reportEssentialTestError(final GenerationOutcome result) {
    if (result.status == PhaserStatus.ERROR) {
      final String targetName = getTargetName(currentMethod);
      final String message =
          MessageFormat.format(
              Messages.log_cannot_generate_essential_test_message,
              result.failure.summary,
              result.failure.detail);
      listener.reportError(
          MessageFormat.format(Messages.log_cannot_generate_essential_test_for, targetName),
          message);
    }
  }

  public final void resetForMethod(final String methodKey) {
    generatedTests.clear();
    currentMethod = methodKey;
  }

  // Constructor markers are kept as is; otherwise the simple name of the method's class.
  private String getTargetName(final String methodKey) {
    if (methodKey.contains("<init>")) {
      return "<init>";
    }
    if (methodKey.contains("<clinit>")) {
      return "<clinit>";
    }
    // For example, "pkg.Outer:run()" gives class "pkg.Outer" and then "Outer". A name without a
    // dot is kept whole, because lastIndexOf returns -1 and the substring starts at 0. A key
    // without a colon makes substring throw StringIndexOutOfBoundsException.
    final String className = methodKey.substring(0, methodKey.indexOf(":"));
    return className.substring(className.lastIndexOf(".") + 1);
  }

  @Override
  public final void generateTest(CoverageObject methodCoverage) {
    GeneratedTest test;
    try {
      test =
          converter.convert(
              (TestObject) methodCoverage,
              classpath,
              currentMethod,
              config.mockStatics,
              config.generateAssertions,
              config.testFramework,
              config.generateExpectedExceptions,
              config.mockVoids,
              config.mockRealClasses,
              config.packagePrivate,
              config.verifyTests,
              config.testFrameworkConfig);
    } catch (IOException | ParseException | TirGenerationException | InvalidTirException e) {
      final String message = Messages.warnings_backend_error_content;
      listener.reportError(Messages.warnings_backend_error_title, Messages.warnings_backend_error_content);
      return;
    }
    generatedTests.add(test);
  }
}
