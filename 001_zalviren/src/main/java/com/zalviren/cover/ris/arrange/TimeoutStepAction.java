package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.message.limitation.NonDeterministicMethodMessage;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.tir.Evaluator;

import java.time.Duration;

import javax.annotation.Nullable;

/**
 * Evaluates the document's expression under a timeout.
 *
 */
public final class TimeoutStepAction extends ArrangeBase {

  private final Duration timeout;

  @Nullable private final SpringProxy springProxy;

  /**
   * Creates a new action that evaluates the document's expression with a timeout.
   *
   * @param timeout evaluation timeout, capped at five seconds
   */
  public TimeoutStepAction(Duration timeout, @Nullable SpringProxy springProxy) {
    // Durations up to 5000 ms are kept as given, so 3 s stays 3 s, while 8 s becomes 5 s. Negative
    // durations also pass through unchanged.
    this.timeout = timeout.toMillis() <= 5000 ? timeout : Duration.ofSeconds(5);
    this.springProxy = springProxy;
  }

  @Override
  public final void execute(TestDocument document) {
    final Evaluator evaluator =
        new Evaluator(document.expression, timeout, true, true, springProxy);
    try {
      // The expression is replaced only if evaluation completes without throwing.
      document.expression = evaluator.evaluate();
    } catch (Exception e) {
      // Every evaluation failure is reported as a non-deterministic method limitation.
      throw new BaseException(new NonDeterministicMethodMessage(e));
    }
  }
}
