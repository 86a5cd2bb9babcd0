package com.zalviren.cover.detection;

import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

import java.util.Optional;

/**
 * Base class for Fact detectors. A {@link FactDetector} calculates a so called "detected fact" from the current
 * {@link FactStore}, this can mean checking test frameworks in the target application, searching the file system for
 * required executable and so on.
 * 
 * @see FactDetector2
 */
public abstract class FactDetector extends Rule<FactDetector.ProgressListener> {

  /**
   * Listener that housekeeps progress information. Some detectors have more complicated detection logic, which may
   * provide information on the details. In order to track the flow of detection this provides hooks for subsequent
   * events.
   */
  public interface ProgressListener {
    /**
     * Signals that the detection of provided fact has begun.
     */
    void onProgressStart(Fact<?> fact, ProgressInfoMessage detection);

    /**
     * Signals that the detection of provided fact has ended.
     */
    void onProgressEnd(Fact<?> fact, ProgressInfoMessage detection);
  }

  /**
   * Passes the builder's provided and required facts to Rule; subclasses always start from
   * builder().
   */
  protected FactDetector(final Rule.Dependencies dependencies) {
    super(dependencies);
  }

  /** Runs the detection: {@link #detect} sets every provided fact of this detector. */
  @Override
  protected void apply(final FactStore store, final ProgressListener listener) {
    detect(store, listener);
  }

  /**
   * Calculates the provided facts from the facts already in the store, reporting progress to the
   * listener.
   */
  protected abstract void detect(FactStore store, ProgressListener listener);

  /**
   * Report a result or the default value as result of a detection in the current {@link FactStore}.
   */
  protected static <T> void reportResult(final FactStore store, final Fact<T> fact, Optional<T> value) {
    // Built on every call, but only stored when no value was supplied.
    final BaseException error = new BaseException(new FactNotUserSuppliedMessage());

    // Each call sets exactly one outcome on the fact: the supplied value, or a
    // FactNotUserSuppliedMessage error when the Optional is empty.
    if (value.isPresent()) {
      fact.setValue(store, value.get());
    } else {
      fact.setError(store, error);
    }
  }

}
