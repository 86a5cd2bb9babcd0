/*
 * Posts each event count as a JSON MetricPayload to one HTTP endpoint without waiting for the
 * reply. record sanitises names and tags, adds install id and version tags, and hands the POST to
 * a cached thread pool. Failures from those tasks go into a shared synchronized list. close stops
 * the pool, waits up to two seconds and closes the HTTP client. It then throws the collected
 * failures as suppressed causes of one IOException, or a TimeoutException if tasks were still
 * running.
 */
package com.zalviren.cover.analytics.pulse;

import com.zalviren.combiner.events.QualifiedNames;
import com.zalviren.cover.analytics.api.AnalyticsSink;
import com.zalviren.cover.i18n.Messages;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

public final class PulseAnalyticsSink implements AnalyticsSink {

  private final Client client = ClientBuilder.newClient();
  /**
   * Written from pool threads and read in close, hence the synchronized wrapper.
   */
  private final List<Throwable> errors =
      Collections.synchronizedList(new ArrayList<>());
  private final ExecutorService executor = Executors.newCachedThreadPool();

  private final String installId;
  private final String asset;
  private final String version;
  private final String url;

  public PulseAnalyticsSink(final String installId, final String asset,
      final String version, final String url) {
    this.installId = installId;
    this.asset = asset;
    this.version = version;
    this.url = url;
  }

  @Override
  public final void close() {
    try {
      executor.shutdown();
      final boolean completed;
      try {
        completed = executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
      } finally {
        // The client is closed even if waiting is interrupted.
        client.close();
      }
      // Collected failures take precedence over the timeout.
      if (!errors.isEmpty()) {
        final IOException failure = new IOException(Messages.pulse_tasks_failed);
        errors.forEach(failure::addSuppressed);
        throw failure;
      }
      if (!completed) {
        throw new TimeoutException(Messages.pulse_tasks_incomplete);
      }
    } catch (Throwable t) {
      // Rethrows checked exceptions such as IOException, TimeoutException or InterruptedException
      // unwrapped, although close declares none.
      throw lombok.Lombok.sneakyThrow(t);
    }
  }

  @Override
  public final void record(final QualifiedNames counts) {
    final MetricPayload payload;
    {
      // toMap throws if two keys sanitise to the same string; for example, "a b" and "a+b" both
      // become "a.b".
      final Map<String, String> tags = counts.tags.entrySet().stream()
          .map(PulseAnalyticsSink::sanitizeEntry)
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      // Added after the incoming tags, so these replace any tag already named id or version.
      tags.put("id", sanitize(installId));
      tags.put("version", sanitize(version));
      payload = new MetricPayload(
          "cp", sanitize(asset), sanitize(counts.name),
          counts.count, counts.timestamp.getEpochSecond(), tags);
    }
    final WebTarget target = client.target(url);
    final Entity<?> entity = Entity.entity(payload, MediaType.APPLICATION_JSON);
    final Invocation.Builder request = target.request();
    // record returns before the POST finishes. Any exception, including an error response, which
    // JAX-RS raises when a String body is requested, reaches errors through recordError.
    CompletableFuture.runAsync(
        () -> request.post(entity, String.class),
        executor
    ).exceptionally(this::recordError);
  }

  private Void recordError(final Throwable error) {
    errors.add(error);
    return null;
  }

  private static Map.Entry<String, String> sanitizeEntry(
      final Map.Entry<String, String> entry) {
    // Keys allow a narrower set of characters than values: no underscore or slash. Any other
    // disallowed character becomes a dot, so key "os name" gives "os.name".
    return new AbstractMap.SimpleImmutableEntry<>(
        entry.getKey().replaceAll("[^a-zA-Z0-9-.]", "."),
        sanitize(entry.getValue()));
  }

  private static String sanitize(final String input) {
    return input.replaceAll("[^a-zA-Z0-9-_./]", ".");
  }

}
