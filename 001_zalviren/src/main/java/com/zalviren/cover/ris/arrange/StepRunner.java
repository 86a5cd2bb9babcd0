/*
 * Runs arrange steps in order on one TestDocument, timing each step with its own StopWatch. After
 * all steps it logs the total time and each step's share of it. Steps come from the constructor
 * and from addStep, in the order given.
 */
package com.zalviren.cover.ris.arrange;

import static com.zalviren.cover.ris.runtime.text.ValueFormatter.format;
import static com.zalviren.cover.logging.LogSupport.getLogger;

import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.ris.extract.TestDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

public class StepRunner {
  private static final Logger log = getLogger(StepRunner.class);
  private final List<ArrangeBase> steps;

  /**
   * Creates a runner for steps that run in the given order.
   * @param steps Steps to run
   */
  public StepRunner(ArrangeBase... steps) {
    this(Arrays.asList(steps));
  }

  private StepRunner(List<ArrangeBase> steps) {
    // The list is copied into an ArrayList because the Arrays.asList view is fixed-size, and
    // addStep would fail on it.
    this.steps = new ArrayList<>(steps);
  }

  public final void addStep(ArrangeBase step) {
    this.steps.add(step);
  }

  /**
   * Runs each step in turn on the same document.
   *
   * @param document Document to adjust using the extracted input.
   */
  public final void runSteps(TestDocument document) {
    log.debug("Running {} steps", steps.size());
    StopWatch[] timers = new StopWatch[steps.size()];

    for (int i = 0; i < steps.size(); i++) {

      WatchdogTimer.stop();
      ArrangeBase step = steps.get(i);
      log.debug("====>  Running arrange step {}/{}: {}", i + 1, steps.size(),
          step.getClass());

      timers[i] = new StopWatch(step.getClass().getName());
      timers[i].start();
      step.execute(document);
      timers[i].stop();
    }

    assert timers.length > 0 : String.format("Expected timers.length >= 1 but got %d", timers.length);
    // This is the sum of all step times in milliseconds. The Optional from reduce is empty when
    // there are no steps, so get then throws.
    long denom = Arrays.stream(timers).map(StopWatch::getTime).reduce(Long::sum).get();
    final float time = denom / 1000F;
    log.info("Finished running arrange steps in {}s.", time);
    // With a total of 0 ms every share would be 0/0, giving NaN. Dividing by 1 gives 0.00%
    // instead.
    if (denom == 0) {
      denom = 1;
    }
    for (int i = 0; i < timers.length; i++) {
      // For example, steps of 300 ms and 100 ms give a total of 400 ms, logged as 0.4s, with
      // shares of 75.00% and 25.00%.
      float percentageTime = 100.0f * timers[i].getTime() / denom;
      log.info(" Arrange step {}/{} {} -- {} {}", i + 1, timers.length,
        timers[i].formatTime(), format("%6.2f%%", percentageTime),
        timers[i].getMessage());
    }
  }

}
