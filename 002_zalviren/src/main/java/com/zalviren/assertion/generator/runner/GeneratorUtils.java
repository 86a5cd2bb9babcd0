package com.zalviren.assertion.generator.runner;

import com.zalviren.combiner.code.TestCode;
import com.zalviren.combiner.util.ResourceReleaser;
import com.zalviren.cover.analytics.event.AnalyticsEvent;
import com.zalviren.cover.licensing.LicenseHelper;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.util.StringHelper;
import com.github.difflib.patch.PatchFailedException;

import java.io.IOException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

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
   * A heading line for the log, the text between rules (its {} placeholders stay for the logger).
   *
   * @param text the heading
   * @return the heading line
   */
  public static String bannerHeading(final String text) {
    return "==== " + text + " ====";
  }

  /**
   * A section line for the log, the text after a rule.
   *
   * @param text the section title
   * @return the section line
   */
  public static String bannerSection(final String text) {
    return "---- " + text;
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

  /** An analytics event of the given name, tagged with the given properties. */
  public static AnalyticsEvent createMessage(final String name, final Map<String, Object> properties) {
    return new AnalyticsEvent(1, name, new LinkedHashMap<>(properties), Instant.now(), Duration.ZERO);
  }

  /** An analytics event of the given name that took the given time, tagged with the counts. */
  public static AnalyticsEvent createTimedMessage(
      final String name, final Duration duration, final Map<String, Long> counts) {
    return new AnalyticsEvent(1, name, new LinkedHashMap<>(counts), Instant.now(), duration);
  }

  /** The failure event of a run that stopped with the given message, its text after the prefix. */
  public static AnalyticsEvent failureMessageWithPrefix(final String prefix, final BaseMessage message) {
    return createMessageFromPairs(FAILURE_EVENT, "Failure", prefix + ": " + message.getMessage());
  }

  /** The failure event of a run that stopped with the given message, sent under the given event name. */
  public static AnalyticsEvent failureMessageWithKey(final BaseMessage message, final String key) {
    return createMessageFromPairs(key, "Failure", message.getMessage());
  }

  /** How many generation processes may run at once: one for each processor of this machine. */
  public static int workerThreadCount() {
    return Runtime.getRuntime().availableProcessors();
  }

  /** The processors of this machine and its architecture, e.g. "8 x amd64". */
  public static String cpuDescription() {
    return Runtime.getRuntime().availableProcessors() + " x " + System.getProperty("os.arch");
  }

  /** The memory of this JVM: the heap in use and its maximum, in MiB. */
  public static String memoryDescription() {
    final Runtime runtime = Runtime.getRuntime();
    final long mib = 1024 * 1024;
    return (runtime.totalMemory() - runtime.freeMemory()) / mib + " MiB used of "
        + runtime.maxMemory() / mib + " MiB";
  }

  /**
   * Combines target names into the fewest that name the same targets: a name that lies inside
   * another one of the list (a class in a listed package, a method of a listed class) is dropped.
   * The order of the names that stay is kept.
   */
  public static List<String> applyCombinerToLines(final List<String> names) {
    final List<String> combined = new ArrayList<>();
    for (final String name : names) {
      boolean covered = false;
      for (final String other : names) {
        if (!other.equals(name) && name.startsWith(other + ".")) {
          covered = true;
          break;
        }
      }
      if (!covered) {
        combined.add(name);
      }
    }
    return combined;
  }

  /**
   * Marks the objects cancelled (their {@code @Cancellable} methods throw from now on) and cancels
   * those that are cancel handlers; null objects are skipped. Gives back the first object.
   */
  public static Object cancelObjects(final Object... objects) {
    ResourceReleaser.release(objects);
    return objects.length == 0 ? null : objects[0];
  }

  /**
   * Inserts the test code into the test file: the file's text is patched into the code's source,
   * line by line.
   */
  public static void applyToFile(final Path file, final TestCode code)
      throws IOException, PatchFailedException {
    writePatched(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8), code);
  }

  /**
   * Writes the test code as the whole test file, creating it (and its folders) when missing.
   */
  public static void overwriteFile(final Path file, final TestCode code)
      throws IOException, PatchFailedException {
    Files.createDirectories(file.toAbsolutePath().getParent());
    writePatched(file, "", code);
  }

  /**
   * Polls the condition until it holds: it is checked, then checked again after each pause, at
   * most {@code retries} pauses of {@code pollMillis} milliseconds.
   *
   * @return whether the condition held before the polls ran out.
   * @throws InterruptedException when interrupted while pausing.
   */
  public static boolean waitUntil(final BooleanSupplier condition, final long pollMillis, final long retries)
      throws InterruptedException {
    for (long poll = 0; poll < retries; poll++) {
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(pollMillis);
    }
    return condition.getAsBoolean();
  }

  private static void writePatched(final Path file, final String text, final TestCode code)
      throws IOException, PatchFailedException {
    final List<String> lines = code.createPatch(text)
        .applyTo(new ArrayList<>(Arrays.asList(StringHelper.splitLines(text))));
    Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
  }
}
