package com.zalviren.cover.ris.arrange;

import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.assertion.generator.core.ObjectClassifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestGeneratorFactory;
import com.zalviren.cover.message.limitation.NonDeterministicMethodMessage;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.InvocationHelper.DefaultHelperFactory;

import java.time.Duration;

import javax.annotation.Nullable;

/**
 * Runs the document's test under a timeout and gives it the assertions its run observed.
 *
 */
public final class TimeoutStepAction extends ArrangeBase {

  private final Duration timeout;

  @Nullable private final SpringProxy springProxy;

  /**
   * Creates a new action that runs the document's test with a timeout.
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
    final Tir tir = document.tir;
    final AssertionGenerator evaluator =
        new AssertionGenerator(document.classInfoIndex, ObjectClassifier.create(tir, document.classInfoIndex))
            .withRecorder(springProxy == null
                ? new DefaultHelperFactory()
                : new SpringTestGeneratorFactory(springProxy, springProxy.getClassLoader()));
    try {
      // The test is replaced only if its run completes without throwing.
      document.tir = evaluator.generate(tir, false, null, timeout.toMillis());
    } catch (Exception e) {
      // Every evaluation failure is reported as a non-deterministic method limitation.
      throw new BaseException(new NonDeterministicMethodMessage(e));
    }
  }
}
