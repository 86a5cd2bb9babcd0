/*
 * Runs the environment-check phase of a session. After marking the phase, it fails with a
 * BaseException when the session has no reflected classes. When an EnvironmentChecks object was
 * supplied, it then fails again if checkAll reports an error. cancel hands that same checks object
 * to GeneratorUtils.cancelObjects.
 */
package com.zalviren.cover.phases;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.commons.cancel.Cancellable2;
import com.zalviren.cover.events.AnalysisSession;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.environment.EnvironmentChecksMessage;
import com.zalviren.cover.message.testability.NoMethodsToTestMessage;
import com.zalviren.cover.phases.checks.EnvironmentChecks;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class EnvironmentChecksTask implements Cancellable2 {

  @SuppressWarnings("unused")
  private static final Logger LOG = LogConfig.getLoggerFor(EnvironmentChecksTask.class);

  private final AnalysisSession project;

  /**
   * Null means no environment checks run, and run then only requires reflected classes.
   */
  @Nullable private final EnvironmentChecks checks;

  public EnvironmentChecksTask(AnalysisSession project, @Nullable EnvironmentChecks checks) {
    this.project = project;
    this.checks = checks;
  }

  @Cancellable
  @SuppressWarnings("checkstyle:LocalVariableName")
  public final void run() throws BaseException {

    GeneratorUtils.setPhase(Phase.ENVIRONMENT_CHECKS_PHASE);

    List<?> anyReflectedClasses = project.getReflectedClasses();
    // A null list counts as empty, and either way the run stops with NoMethodsToTestMessage before
    // any environment check runs.
    if (anyReflectedClasses == null || anyReflectedClasses.isEmpty()) {
      throw new BaseException(new NoMethodsToTestMessage());
    }

    // checkAll returns false only when an ERROR-level check failed, so warnings alone let the run
    // continue.
    if (checks != null && !checks.checkAll()) {
      throw new BaseException(new EnvironmentChecksMessage());
    }
  }

  @Override
  public void cancel() {
    GeneratorUtils.cancelObjects(checks);
  }
}
