/*
 * Base of the results of one fuzz run over a group of target methods. Subclasses turn the run into
 * a TargetGroup of test cases and another of error cases, and name their kind for toString.
 * Subclasses feed diagnostic time series into a list through getDiagnosticSink, and
 * drainDiagnostics hands out the collected series and empties the list, so each series is returned
 * by one drain only.
 */
package com.zalviren.fuzztest.runner;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.timing.TimeSeriesConsumer;
import com.zalviren.cover.commons.timing.TimeSeriesView;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

/** Parent class for results from running fuzztest. */
@CallsUserCodeProtected
public abstract class FuzzResult {
  protected final MethodGroup target;
  /**
   * Public and mutable, so any holder of the result can append messages.
   */
  public final List<BaseMessage> messages = new ArrayList<>();
  protected final List<TimeSeriesView> diagnostics = new ArrayList<TimeSeriesView>();

  @DoesNotCallUserCode
  protected FuzzResult(MethodGroup target) {
    this.target = target;
  }

  /**
   * Get the target method(s).
   */
  @DoesNotCallUserCode
  public final MethodGroup getTarget() {
    return target;
  }

  /**
   * Whether the results are partial.
   */
  @DoesNotCallUserCode
  public boolean isPartial() {
    // Defaults to complete; subclasses override to report partial results, which toString shows.
    return false;
  }

  @CallsUserCodeProtected
  public abstract TargetGroup createTargets();

  @CallsUserCodeProtected
  public abstract TargetGroup createErrorTargets();

  @DoesNotCallUserCode
  public abstract String getKind();

  /**
   * The user-readable representation of this element.
   */
  @Override
  @DoesNotCallUserCode
  public String toString() {
    // The label is the kind followed by a word that StringHelper.prefixNegation builds from "sp"
    // and the partial flag.
    return String.format("%s (%s)", getKind(), StringHelper.prefixNegation("sp", isPartial()));
  }

  /**
   * Sink for diagnostics data.
   */
  @DoesNotCallUserCode
  protected final TimeSeriesConsumer getDiagnosticSink() {
    // The sink stays bound to this instance's list, so series written after a drain are returned
    // by the next drain.
    return diagnostics::add;
  }

  /**
   * Get and clear all diagnostic series.
   *
   * @return Result diagnostics
   */
  @DoesNotCallUserCode
  public final List<TimeSeriesView> drainDiagnostics() {
    // The copy is taken before the clear, so the returned list keeps the series while the field is
    // emptied.
    List<TimeSeriesView> copyOfDiagnostics = new ArrayList<>(diagnostics);
    diagnostics.clear();
    return copyOfDiagnostics;
  }
}
