package com.zalviren.cover.phases.checks;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.cancel.Cancellable2;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.Phase;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.event.Level;

/**
 * Runs checks that are each tagged with a log level. Failures are reported through onError or
 * onWarning, and the listener is told when checking starts and finishes.
 */
public class EnvironmentChecks implements Cancellable2 {
  private List<Pair<Level, Runnable>> checks;
  private List<Cancellable2> closeables;
  private Consumer<BaseException> onWarning;
  private Consumer<BaseException> onError;
  private TestGenerationListener listener;

  @Override
  public void cancel() {
    GeneratorUtils.cancelObjects(closeables.toArray());
  }

  @Cancellable
  public final boolean checkAll() {
    GeneratorUtils.setPhase(Phase.ENVIRONMENT_CHECKS_PHASE);
    // the listener opens the environment-check step
    listener.onStop();
    boolean warnings = false;
    boolean errors = false;

    // Every check runs even after one fails, so all failures are reported before the result.
    for (Pair<Level, Runnable> p : checks) {
      if (!check(p.first, p.second)) {
        if (p.first == Level.ERROR) {
          errors = true;
        } else {
          warnings = true;
        }
      }
    }

    // Reached only if no check throws anything other than BaseException.
    listener.onOptionsSet(warnings, errors);

    // Warnings are reported but do not stop the run.
    return !errors;
  }

  @Cancellable
  private boolean check(Level level, Runnable check) {
    try {
      check.run();
      return true;
    } catch (BaseException e) {
      // Any failure makes a check return false; only ERROR-level failures go to onError, the
      // ones below error level are reported as warnings.
      if (level == Level.ERROR) {
        onError.accept(e);
      } else {
        onWarning.accept(e);
      }
      return false;
    }
  }
}
