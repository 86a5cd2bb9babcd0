/*
 * Runs the setup steps against one FactStore and turns the outcome into a config. The constructor
 * wraps the given listener so that each reported error or warning is first stored per fact in
 * failures or warnings and then forwarded, and it puts detectors, checks and recommendations into
 * one list for a RuleEngine. run executes that engine on the context, and getConfig,
 * getSettingsMap and getStatus then read the filled context and the recorded messages, so they
 * reflect whatever run has stored so far. cancel passes cancellation on to the engine.
 */
package com.zalviren.cover.setup;

import com.zalviren.cover.commons.cancel.Cancellable2;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.RuleEngine;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;
import com.zalviren.cover.checks.ProgressCheck;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.recommendation.RecommendationBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class SetupPipeline<Config> implements Cancellable2 {
  static {
    // Runs once during class initialization; the returned logger is not kept.
    LogConfig.getLoggerFor(SetupPipeline.class);
  }

  // Messages reported as warnings during the run.
  private final Map<Fact<?>, BaseMessage> warnings =
      new LinkedHashMap<>();
  // Messages reported as failures; any failure prevents a config from being produced.
  private final Map<Fact<?>, BaseMessage> failures =
      new LinkedHashMap<>();

  /**
   * Starts empty for each pipeline and is filled by run; getContext hands out this same instance.
   */
  private final FactStore context = new FactStore();
  private final SetupListener listener;
  private final RuleEngine<SetupListener> runner;
  private final Function<FactStore, Optional<Config>> configFactory;
  private final Function<FactStore, Map<String, String>> settingsMapper;

  SetupPipeline(
      final List<FactDetector> detectors,
      final List<ProgressCheck> checks,
      final List<RecommendationBase> recommendations,
      final SetupListener listener,
      final Function<FactStore, Optional<Config>> configFactory,
      final Function<FactStore, Map<String, String>> settingsMapper) {
    // The wrapper records each error and warning before forwarding it, while progress events are
    // only forwarded; inside it, listener names the constructor parameter, so forwarding reaches
    // the caller's listener.
    this.listener =
        new SetupListener() {
          @Override
          public final void onProgressStart(Fact<?> source, ProgressInfoMessage message) {
            listener.onProgressStart(source, message);
          }

          @Override
          public final void onProgressEnd(Fact<?> source, ProgressInfoMessage message) {
            listener.onProgressEnd(source, message);
          }

          @Override
          public final void reportError(
              final Fact<?> source, final Optional<BaseMessage> search, final BaseMessage message) {
            // Keyed by fact, so a second error for the same fact replaces the first message while
            // the fact keeps its original position in the LinkedHashMap; warnings below behave the
            // same way.
            failures.put(source, message);
            listener.reportError(source, search, message);
          }

          @Override
          public final void reportWarning(
              final Fact<?> source, final Optional<BaseMessage> search, final BaseMessage message) {
            warnings.put(source, message);
            listener.reportWarning(source, search, message);
          }
        };

    // Detectors, checks and recommendations all run in one rule engine.
    final List all = new ArrayList<>();
    // A raw list is used because the three lists hold different element types; it is a new list,
    // so later changes to the builder's lists do not affect this engine.
    all.addAll(detectors);
    all.addAll(checks);
    all.addAll(recommendations);
    // In this constructor listener is the parameter, not the recording wrapper held in the field.
    runner = new RuleEngine<>(all, listener);

    this.configFactory = configFactory;
    this.settingsMapper = settingsMapper;
  }

  public final void run() {
    // Here listener is the field, so the engine receives the recording wrapper during execution.
    this.runner.execute(this.context, listener);
  }

  public final Optional<Config> getConfig() {
    // Any recorded failure blocks the config, whatever the factory would have returned.
    if (!this.getFailures().isEmpty()) {
      return Optional.empty();
    }
    // The factory runs again on every call, including each call made from getStatus.
    return configFactory.apply(this.context);
  }

  public final FactStore getContext() {
    return context;
  }

  public final Map<String, String> getSettingsMap() {
    return settingsMapper.apply(this.context);
  }

  /**
   * Returns the live map, not a copy, so changes made through it affect hasMessage and getStatus;
   * the same holds for getFailures and getConfig.
   */
  public final Map<Fact<?>, BaseMessage> getWarnings() {
    return this.warnings;
  }

  public final Map<Fact<?>, BaseMessage> getFailures() {
    return this.failures;
  }

  /**
   * True if the fact has a warning, a failure or both.
   */
  public final boolean hasMessage(final Fact<?> fact) {
    return this.warnings.containsKey(fact) || this.failures.containsKey(fact);
  }

  public enum Status2 {
    SUCCESS,
    WARNING,
    FAILURE;
  }

  /**
   * Failure is checked first: one failure plus two warnings gives FAILURE; no failures, one
   * warning and a config from the factory gives WARNING; an empty factory result gives FAILURE
   * even when no messages were recorded.
   */
  public final Status2 getStatus() {
    if (!getConfig().isPresent()) {
      return Status2.FAILURE;
    }
    if (!this.warnings.isEmpty()) {
      return Status2.WARNING;
    }
    return Status2.SUCCESS;
  }

  @Override
  public void cancel() {
    // Cancellation goes straight to the rule engine; the recorded messages and the context are
    // left as they are.
    runner.cancel();
  }
}
