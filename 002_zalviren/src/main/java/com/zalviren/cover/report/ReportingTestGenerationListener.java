/*
 * Turns test generation events into report output. Each handled event asks TextualReportGenerator
 * for lines and passes them to TextualReportManager as info or warning. onTestsWritten only
 * records the written test path in the generator and produces no output. The class-ended and
 * class-skipped handlers have empty bodies.
 */
package com.zalviren.cover.report;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.BaseMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public class ReportingTestGenerationListener implements TestGenerationListener {

  private final TextualReportManager reportManager;
  private final TextualReportGenerator reportGenerator;

  public ReportingTestGenerationListener(
      TextualReportManager reportManager, TextualReportGenerator reportGenerator) {
    this.reportGenerator = reportGenerator;
    this.reportManager = reportManager;
  }

  @Override
  public final void onClassesFound(List<Member> classesToTest) {
    // The callable summary is logged as info through logInfo(text), which passes only the text.
    TexualReportLine line = reportGenerator.getCallableSummary();
    String text = line.getLine();
    line.getLoggingDestination();
    this.reportManager.logInfo(text);
  }

  @Override
  public final void onTestsWritten(ClassUnderTest classUnderTest, Path path) {
    this.reportGenerator.recordTestFile(path);
  }

  @Override
  public final void onClassEnded(
      ClassUnderTest classUnderTest, Optional<BaseMessage> message, boolean success) {}

  @Override
  public final void onClassCompleted(
      ClassUnderTest classUnderTest, Optional<BaseMessage> message, boolean success) {
    // Per-class report lines are logged at info, each to its own logging destination.
    List<TexualReportLine> lines =
        reportGenerator.createMethodGroupReport(classUnderTest);

    lines.forEach(line -> this.reportManager.logInfo(line.getLine(), line.getLoggingDestination()));
  }

  @Override
  public final void onWarning(String reason) {
    // Empty lines are filtered out first; the rest go to logWarning by text alone.
    reportGenerator.createClassReport(reason).stream()
        .filter(line -> !line.getLine().isEmpty())
        .forEach(
            line -> {
              String text = line.getLine();
              line.getLoggingDestination();
              this.reportManager.logWarning(text);
            });
  }

  @Override
  public final void onClassSkipped(ClassUnderTest classUnderTest, BaseMessage reason) {}

  @Override
  public final void onSessionMessage(Optional<BaseMessage> message) {
    // Switch to the reporting phase before writing the run summary.
    GeneratorUtils.setPhase(Phase.REPORTING_PHASE);
    // Each run summary line is logged as a warning to its own destination after the phase switch
    // above.
    List<TexualReportLine> lines = reportGenerator.createRunSummary();

    for (TexualReportLine line : lines) {
      this.reportManager.logWarning(line.getLine(), line.getLoggingDestination());
    }
  }
}
