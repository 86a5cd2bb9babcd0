/*
 * Supplies fixed defaults for the three preflight test execution facts: a zero timeout, execution
 * disabled and no command.
 */
package com.zalviren.intellij.plugin.setup;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;

import java.time.Duration;

public final class PreflightFactsDefaults extends FactDetector {
  /**
   * The constructor is protected, so on this final class it can be called only from within the
   * same package.
   */
  protected PreflightFactsDefaults() {
    super(
        builder()
            .provides(
                SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT,
                SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION,
                SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND));
  }

  @Override
  protected final void detect(FactStore store, ProgressListener listener) {
    SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT.setValue(store, Duration.ZERO);
    SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION.setValue(store, false);
    // The command gets no value and is stored as a not-detected error instead of an empty string.
    // Nothing is reported to the listener for any of the three facts.
    SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND.setError(
        store, new BaseException(new FactNotDetectedMessage()));
  }
}
