/*
 * Records analytics events without blocking the caller. Each recorded event becomes a task on one
 * background thread, which creates a sender from the factory and sends either a plain event or a
 * survey. Failures from those tasks are collected in a shared list instead of being thrown at the
 * caller. close() stops the thread, waits briefly, and then reports the collected failures or a
 * timeout as one exception.
 */
package com.zalviren.cover.analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.logging.LogConfig;

/**
 * An analytics sink that sends events through an {@link EventSender} on a separate thread.
 */
public class AsyncAnalyticsSink implements AnalyticsSink {
  private static final Logger logger = LogConfig.getLoggerFor(AsyncAnalyticsSink.class);

  private final String endpoint;
  private final String projectToken;
  private final String distinctId;
  private final EventSenderFactory sinkFactory;
  private final EventPayloadBuilder payloadBuilder;
  /**
   * Written from the executor thread through exceptionally() and read in close(), so the list is
   * synchronised.
   */
  private final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
  private final ExecutorService executor;

  public AsyncAnalyticsSink(
      String endpoint,
      String projectToken,
      String distinctId,
      String product,
      String coverVersion,
      EventSenderFactory sinkFactory,
      @Nullable String ideName,
      @Nullable String ideVersion,
      @Nullable String licenseKey) {
    this.endpoint = endpoint;
    this.projectToken = projectToken;
    this.distinctId = distinctId;
    this.sinkFactory = sinkFactory;
    // A single worker thread runs tasks one at a time in submission order, so events are sent in
    // the order record() was called.
    executor = Executors.newSingleThreadExecutor();
    // Set product to CLI if they are using the dcover jar
    if ("com.zalviren.cover.dcover".equals(product)) {
      product = "CLI";
    } else if ("com.zalviren.cover.intellij".equals(product)) {
      product = "Intellij Plugin";
    }
    this.payloadBuilder =
        new EventPayloadBuilder(
            product,
            coverVersion,
            Optional.ofNullable(ideName),
            Optional.ofNullable(ideVersion),
            Optional.ofNullable(licenseKey));
  }

  @Override
  public final void record(AnalyticsEvent event) {
    // Returns at once. The switch runs on the executor, and an event whose name matches no case is
    // silently not sent.
    CompletableFuture.runAsync(
            () -> {
              switch (event.name) {
                case "com.zalviren.cover.load":
                case "com.zalviren.cover.exit":
                case "com.zalviren.cover.uninstall":
                case "com.zalviren.cover.indexing-start":
                case "com.zalviren.cover.indexing-complete":
                case "com.zalviren.cover.indexing-cancelled":
                case "com.zalviren.cover.write-tests-start":
                case "com.zalviren.cover.write-tests-complete":
                case "com.zalviren.cover.write-tests-failure":
                case "com.zalviren.cover.write-skeleton-tests-start":
                case "com.zalviren.cover.write-skeleton-tests-complete":
                case "com.zalviren.cover.write-skeleton-tests-failure":
                case "Welcome Screen Opened":
                case "Welcome Screen Closed":
                case "Settings - Gutter Icons Disabled":
                case "Settings - Gutter Icons Enabled":
                case "License Key Screen Open":
                case "License Key Screen Closed":
                case "License Key Activation Success":
                case "License Key Activation Failure":
                case "Licensing Error":
                case "com.zalviren.cover.environment-detection":
                  // A fresh sender is created for every event from the stored endpoint, id and
                  // token, in the factory's argument order.
                  EventSender sender =
                      sinkFactory.createSender(endpoint, distinctId, projectToken);
                  sender.send(event, payloadBuilder);
                  break;
                case "survey-data-event":
                case "survey-people-event":
                  // The "survey-name" tag becomes the survey name, or "unknown-survey" when it is
                  // absent. For example, tags {survey-name: nps, score: 9} give the name "nps".
                  String surveyName = event.tags.entrySet()
                      .stream()
                      .filter(entry -> entry.getKey().equals("survey-name"))
                      .map(Map.Entry::getValue)
                      .map(Object::toString)
                      .findFirst()
                      .orElse("unknown-survey");

                  // The same tags minus "survey-name" become the survey properties, so the earlier
                  // example leaves {score: 9}.
                  Map<String, Object> propertiesWithoutSurveyName = event.tags.entrySet()
                      .stream()
                      .filter(entry -> !entry.getKey().equals("survey-name"))
                      .collect(CollectorUtils.toLinkedHashMap(Map.Entry::getKey, Map.Entry::getValue));

                  EventSender surveySender =
                      sinkFactory.createSender(endpoint, distinctId, projectToken);

                  surveySender.sendSurvey(
                      surveyName,
                      propertiesWithoutSurveyName,
                      event,
                      payloadBuilder);
                  break;
              }
            },
            executor)
        .exceptionally(this::recordFailure);
  }

  private Void recordFailure(Throwable failure) {
    failures.add(failure);
    return null;
  }

  @Override
  public void close() {
    try {
      // shutdown() lets queued events finish but refuses new tasks. The wait is capped at two
      // seconds.
      executor.shutdown();
      boolean terminatedInTime = executor.awaitTermination(2_000, TimeUnit.MILLISECONDS);
      // Collected failures are reported ahead of a timeout, so when both happen only the
      // IOException is thrown.
      if (!failures.isEmpty()) {
        IOException ex = new IOException(Messages2.ANALYTICS_EVENTS_FAILED);

        // Iterating a Collections.synchronizedList requires holding its lock, and this also keeps
        // a late task from adding a failure mid-iteration.
        synchronized (failures) {
          pruneFailures(failures);
          failures.forEach(ex::addSuppressed);
        }
        throw ex;
      }
      if (!terminatedInTime) {
        throw new TimeoutException(Messages2.ANALYTICS_SHUTDOWN_TIMEOUT);
      }
    } catch (Throwable e) {
      // Rethrows the checked IOException or TimeoutException, or anything thrown inside the try,
      // without wrapping it, even though close() declares no checked exceptions.
      throw AsyncAnalyticsSink.<RuntimeException>rethrowUnchecked(e);
    }
  }

  /**
   * Keeps the first failure caused by an AnalyticsException and removes later ones, while all
   * other failures stay. For example, [AE, IO, AE] becomes [AE, IO].
   */
  private static void pruneFailures(List<Throwable> failures) {
    // In case of multiple AnalyticsExceptions - keep only one.
    int analyticsExceptionsCount = 0;
    Iterator<Throwable> iterator = failures.iterator();
    while (iterator.hasNext()) {
      Throwable failure = iterator.next();
      if (failure.getCause() instanceof AnalyticsException) {
        if (analyticsExceptionsCount > 0) {
          iterator.remove();
        } else {
          analyticsExceptionsCount++;
        }
      }
    }
  }

  /**
   * Casting to the type variable is unchecked after erasure, so the original throwable is thrown
   * unchanged. Callers pick RuntimeException as T so the compiler sees no checked exception.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
    throw (T) e;
  }
}
