/*
 * Supplies fixed values for all fourteen declared setup facts and writes each of them on every
 * detect call. Most facts get concrete values. Several JaCoCo and report facts go through
 * reportResult with an empty Optional. The validation command is recorded as an error carrying a
 * not-detected message.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.detection.FactDetector;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;

/** This class provides predefined values for a set of specified facts. */
public final class SpecifiedFactDefaults extends FactDetector {
  public SpecifiedFactDefaults() {
    super(
        builder()
            .provides(
                CommonsFacts.SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT,
                CommonsFacts.SPECIFIED_ENABLE_ANALYZER_SERVICE,
                CommonsFacts.SPECIFIED_JACOCO_COMMAND_DIFFBLUE,
                CommonsFacts.SPECIFIED_JACOCO_COMMAND_MANUAL,
                CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT,
                CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE,
                CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL,
                CommonsFacts.SPECIFIED_REPORTS_URL,
                CommonsFacts.SPECIFIED_REPORTS_GROUP_NAME,
                CommonsFacts.SPECIFIED_REPORTS_PROJECT,
                CommonsFacts.SPECIFIED_VALIDATION_COMMAND,
                CommonsFacts.SPECIFIED_VALIDATION_TIMEOUT,
                CommonsFacts.SPECIFIED_OBSERVER_METHOD_SPECIFICATION,
                CommonsFacts.SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY));
  }

  @Override
  protected final void detect(FactStore facts, ProgressListener listener) {

    // The analyzer service is enabled with the shared idle timeout and, at the end, a restart
    // frequency of 50.
    CommonsFacts.SPECIFIED_ANALYZER_SERVICE_IDLE_TIMEOUT.setValue(
        facts, AnalyzerServiceDefaults.IDLE_TIMEOUT);
    CommonsFacts.SPECIFIED_ENABLE_ANALYZER_SERVICE.setValue(facts, Boolean.TRUE);

    // These facts go through the inherited reportResult with Optional.empty() instead of setValue,
    // so no command or report location is supplied for them.
    reportResult(facts, CommonsFacts.SPECIFIED_JACOCO_COMMAND_DIFFBLUE, Optional.empty());

    reportResult(facts, CommonsFacts.SPECIFIED_JACOCO_COMMAND_MANUAL, Optional.empty());

    reportResult(facts, CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT, Optional.empty());

    // Both report path facts get the same fixed relative path.
    CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT_DIFFBLUE.setValue(facts, Paths.get("not.used"));

    CommonsFacts.SPECIFIED_JACOCO_XML_TEST_REPORT_MANUAL.setValue(facts, Paths.get("not.used"));

    reportResult(facts, CommonsFacts.SPECIFIED_REPORTS_URL, Optional.empty());

    CommonsFacts.SPECIFIED_REPORTS_GROUP_NAME.setValue(facts, "not used");

    reportResult(facts, CommonsFacts.SPECIFIED_REPORTS_PROJECT, Optional.empty());

    // The validation command is an error instead of a value, and it is paired with a zero
    // validation timeout.
    CommonsFacts.SPECIFIED_VALIDATION_COMMAND.setError(
        facts, new BaseException(new FactNotDetectedMessage()));
    CommonsFacts.SPECIFIED_VALIDATION_TIMEOUT.setValue(facts, Duration.ZERO);

    // A freshly constructed MethodSpecification serves as the observer method specification.
    CommonsFacts.SPECIFIED_OBSERVER_METHOD_SPECIFICATION.setValue(facts, new MethodSpecification());

    CommonsFacts.SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY.setValue(facts, 50);
  }
}
