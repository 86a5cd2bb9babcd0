package com.zalviren.cover.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * A utility to try and log throwables, omitting frames that are not useful. Only a limited
 * number of causes is logged.
 */
public class ExceptionLogger {
  /**
   * Default slf4j logger to use to signal exceptions.
   */
  private static final Logger log = LogSupport.getLogger(ExceptionLogger.class);

  /**
   * Verbose slf4j logging marker.
   */
  private static final Marker marker = LogSupport.getVerboseMarker();

  /**
   * System dependent line separator.
   */
  private static final String lineSeparator = System.lineSeparator();

  /**
   * Maps frames to an optional frame which is empty is runs of frames are filtered out.
   *
   * @param frames An array of frames
   * @param filter which frame to remove
   * @return an optional list of frames, if a run of filtered frames is found an empty optional is
   *     emitted before subsequent non-filtered frames.
   */
  public static List<Optional<StackTraceElement>> toOptionalFrames(StackTraceElement[] frames,
      final Predicate<StackTraceElement> filter) {
    List<Optional<StackTraceElement>> optionals = new ArrayList<>();
    // Starts true so that a leading run of filtered frames also gets a marker.
    boolean previousWasNotEllipsis = true;
    // A run of filtered frames becomes one empty entry. For example, frames A, x, y, B with x and
    // y filtered give [A, empty, B]. An empty array gives an empty list.
    for (StackTraceElement frame : frames) {
      if (filter.test(frame)) {
        if (previousWasNotEllipsis) {
          optionals.add(Optional.empty());
          previousWasNotEllipsis = false;
        }
      } else {
        optionals.add(Optional.of(frame));
        previousWasNotEllipsis = true;
      }
    }
    return optionals;
  }

  /**
   * Maps the exception's frames to optional frames
   *
   * @param thrown the exception thrown
   * @param filter which frames to ellipsisise
   * @return the list of optional frame entries with ellipsis
   */
  private static List<Optional<StackTraceElement>> getFilteredFrames(final Throwable thrown,
      final Predicate<StackTraceElement> filter) {
    List<Optional<StackTraceElement>> filtered =
        toOptionalFrames(thrown.getStackTrace(), filter);
    return filtered;
  }

  /**
   * Formats the frames optionally including ellipsis for missing frames.
   *
   * @param frames optional frames
   * @return a string containing the frames.
   */
  public static String formatFrames(List<Optional<StackTraceElement>> frames) {
    // Each entry goes on its own tab-indented line and an empty entry prints the hidden-frames
    // placeholder. There is no trailing separator.
    String formattedFrames = frames.stream()
        .map(omissionOrFrame -> "\t" + (omissionOrFrame
            .map(frame -> "at " + frame).orElse("< ... hidden frames ... >")))
        .collect(Collectors.joining(lineSeparator));
    return formattedFrames;
  }

  /**
   * Logs an exception and its causes trying to omit non useful frames.
   *
   * @param message the message to include on the first line
   * @param thrown the exceptino thrown
   * @param filter the filter to use
   */
  public static void logException(@Nullable final String message, Throwable thrown,
      final Predicate<StackTraceElement> filter) {

    // A null or empty message is not logged; only the exception lines are.
    if (message != null && !message.isEmpty()) {
      log.info(marker, message);
    }
    List<Optional<StackTraceElement>> frames = getFilteredFrames(thrown, filter);
    // If every frame was filtered out, the top three unfiltered frames are shown instead. An empty
    // stack trace also counts as all hidden.
    if (allFramesHidden(frames)) {
      // Choose to always include the top frames at least
      frames = topFrames(thrown);
    }
    String frameDescription = formatFrames(frames);
    log.info(marker, "An exception occurred: {}: {}" + lineSeparator + "{}",
        thrown.getClass().getName(), thrown.getMessage(), frameDescription);

    // Only log up to two levels of causes
    int loopCounter = 0;
    Throwable cause;
    // Stops at the first null cause or after two causes have been logged, whichever comes first.
    while ((cause = thrown.getCause()) != null && loopCounter < 2) {
      loopCounter++;
      List<Optional<StackTraceElement>> causeFrames = getFilteredFrames(cause, filter);
      if (allFramesHidden(causeFrames)) {
        // Choose to always include the top frames at least
        causeFrames = topFrames(cause);
      }
      String formattedFrames = formatFrames(causeFrames);
      // Compared against the frames of the outermost exception only, because frameDescription is
      // never reassigned.
      if (formattedFrames.equals(frameDescription)) {
        // We've got the same frames, so will probably loop
        break;
      }
      log.info(marker, "Caused by: {}: {}" + lineSeparator + "{}",
          cause.getClass().getName(), cause.getMessage(), formattedFrames);
      // Moves down one level, so the next pass reads the cause of the cause.
      thrown = thrown.getCause();
    }
  }

  /**
   * Selects the top 3 frames, used when skipping causes
   *
   * @param thrown exception whose top frames to pick
   * @return a list of the top optional frames.
   */
  private static List<Optional<StackTraceElement>> topFrames(final Throwable thrown) {
    // Unfiltered, and fewer than three when the stack trace is shorter.
    return Stream.of(thrown.getStackTrace()).limit(3)
        .map(Optional::of).collect(Collectors.toList());
  }

  /**
   * Specifies when we all frames where filtered
   *
   * @param frames optional frames to check
   * @return true iff no frames are present, e.g. all where filtered.
   */
  private static boolean allFramesHidden(List<Optional<StackTraceElement>> frames) {
    // Also true for an empty list.
    return frames.stream().noneMatch(Optional::isPresent);
  }

  /**
   * Combined logging filter for logger and packages.
   */
  public static Predicate<StackTraceElement> defaultPredicate() {
    // A frame is hidden when either filter matches it.
    return new ClassLoaderFrameFilter().or(new DiffbluePackageFilter());
  }

  /////////////////////////////////////////////////////////////////// USEFUL STACKTRACE FILTERS

  /**
   * A filter to remove ClassLoader and reflection frames from stack traces.
   */
  public static final class ClassLoaderFrameFilter
      implements Predicate<StackTraceElement> {
    /**
     * matches() needs the whole class name to fit, e.g. java.net.URLClassLoader or
     * jdk.internal.loader.ClassLoaders.
     */
    private static Pattern classLoaderPattern =
        Pattern.compile("^(java|javax|jdk|sun)\\..*ClassLoader.*$");
    /**
     * Covers reflection packages such as jdk.internal.reflect and java.lang.reflect.
     */
    private static Pattern reflectionPattern =
        Pattern.compile("^(jdk\\.internal|java\\.lang|sun)\\.reflect.*$");

    @Override
    public boolean test(StackTraceElement element) {
      String className = element.getClassName();
      return classLoaderPattern.matcher(className).matches()
          || reflectionPattern.matcher(className).matches();
    }
  }

  /**
   * To filter out all diffblue frames.
   */
  public static final class DiffbluePackageFilter implements Predicate<StackTraceElement> {

    @Override
    public boolean test(StackTraceElement element) {
      String className = element.getClassName();
      // The trailing dot keeps packages like com.diffblueother from matching.
      return className.startsWith("com.zalviren.");
    }
  }

  /**
   * To filter out the spring frames from a stack trace.
   */
  public static final class SpringFrameFilter implements Predicate<StackTraceElement> {

    @Override
    public boolean test(StackTraceElement element) {
      String className = element.getClassName();
      // CGLIB proxy classes carry this marker in their name whatever their package, so they are
      // matched by substring.
      return className.startsWith("org.springframework.")
          || className.contains("EnhancerBySpringCGLIB");
    }
  }

  /**
   * To filter out the security manager frames from a stack trace.
   */

  public static final class SecurityManagerFrameFilter implements Predicate<StackTraceElement> {

    @Override
    public boolean test(StackTraceElement element) {
      String className = element.getClassName();
      // Exact name only, so subclasses of SecurityManager are kept.
      return className.equals("java.lang.SecurityManager");
    }
  }

  /**
   * Removes frames from a stack trace
   *
   * @param frames the stack trace frames
   * @return array frames now with some removed
   */
  public static StackTraceElement[] filterFrames(final StackTraceElement[] frames) {
    // Keeps the frames that neither filter matches, in their original order, in a new array.
    return Arrays.stream(frames)
        .filter(new DiffbluePackageFilter().negate())
        .filter(new ClassLoaderFrameFilter().negate())
        .toArray(StackTraceElement[]::new);
  }

  /**
   * Filter spring and framework frames from stack traces.
   *
   * @param frames to filter
   * @return a new array with fewer frames
   */
  public static StackTraceElement[] filterFramesWithSpring(final StackTraceElement[] frames) {
    return Arrays.stream(frames)
        .filter(new DiffbluePackageFilter().negate())
        .filter(new ClassLoaderFrameFilter().negate())
        .filter(new SpringFrameFilter().negate())
        .toArray(StackTraceElement[]::new);
  }

  /**
   * Filter frames from throwables
   *
   * @param toLog throwable whose frames to filter
   * @return a new array of stack trace frames that are filtered
   */
  public static StackTraceElement[] filterThrowableFrames(final Throwable toLog) {
    return Arrays.stream(toLog.getStackTrace())
        .filter(new DiffbluePackageFilter().negate())
        .filter(new ClassLoaderFrameFilter().negate())
        .filter(new SecurityManagerFrameFilter().negate())
        .toArray(StackTraceElement[]::new);
  }

}
