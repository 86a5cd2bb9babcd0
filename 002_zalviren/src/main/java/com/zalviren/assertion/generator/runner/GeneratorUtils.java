package com.zalviren.assertion.generator.runner;

import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.licensing.LicenseHelper;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.BaseMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.MDC;

/**
 * Helpers of a generation run: its logging phase, its analytics events and the files of an
 * offline licence activation.
 */
public final class GeneratorUtils {

  /** Name of the analytics event that reports a failed write-tests run. */
  private static final String FAILURE_EVENT = "com.zalviren.cover.write-tests-failure";

  private GeneratorUtils() {
  }

  /** The value, which must not be null. */
  public static <T> T requireNonNull(final T value) {
    return Objects.requireNonNull(value);
  }

  /**
   * Marks the log lines that follow with the phase's label (the logging patterns print it as
   * %X{phase}).
   */
  public static void setPhase(final Phase phase) {
    MDC.put("phase", phase.label);
  }

  /**
   * An analytics event of the given name, tagged with the key-value pairs that follow it
   * (key, value, key, value, ...).
   */
  public static AnalyticsEvent createMessageFromPairs(final String name, final String... pairs) {
    final Map<String, Object> tags = new LinkedHashMap<>();
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      tags.put(pairs[i], pairs[i + 1]);
    }
    return new AnalyticsEvent(1, name, tags, Instant.now(), Duration.ZERO);
  }

  /** The failure event of a run that stopped with the given message. */
  public static AnalyticsEvent failureMessage(final BaseMessage message) {
    return createMessageFromPairs(FAILURE_EVENT, "Failure", message.getMessage());
  }

  /**
   * The directory where an offline activation is prepared: the request file written for the
   * licence vendor and the activation file received back.
   */
  public static Path offlineDirectory() {
    return LicenseHelper.getLicenseDirectory().resolve("offline");
  }

  /** The activation file of an offline licence, placed in the offline directory by the user. */
  public static Path activationFile() {
    return offlineDirectory().resolve("ls_activation.lic");
  }

  /** Whether an offline activation file is in place. */
  public static boolean isActivated() {
    return Files.exists(activationFile());
  }
}
