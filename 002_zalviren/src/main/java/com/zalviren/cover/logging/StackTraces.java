/*
 * Hides internal stack frames so that logs show the frames around them instead of the program's
 * own, class-loading or reflection frames. collapseFrames turns a frame array into present entries
 * plus one empty marker per hidden run, formatFrames renders that list, and logException ties them
 * together, falling back to the top frames when nothing would be shown and following the cause
 * chain. The nested predicates classify frames by class name; the filter methods remove matches
 * outright instead of marking them.
 */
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

/** Tools for stack trace manipulation. */
public class StackTraces {
  private static final Logger log = LogConfig.getLoggerFor(StackTraces.class);
  private static final Marker marker = LogConfig.verboseMarker();
  private static final String lineSeparator = System.lineSeparator();

  /** Keeps the frames not matched by {@code excluded}; each run of excluded frames becomes one empty entry. */
  public static List<Optional<StackTraceElement>> collapseFrames(
      final StackTraceElement[] frames, final Predicate<StackTraceElement> excluded) {
    final List<Optional<StackTraceElement>> result = new ArrayList<>();
    // Starting true means a run of excluded frames at the very top also yields a marker.
    boolean wasIncluded = true;
    for (final StackTraceElement frame : frames) {
      if (excluded.test(frame)) {
        // Only the first frame of each excluded run adds an empty entry: frames A, B, C, D with B
        // and C excluded give A, empty, D.
        if (wasIncluded) {
          result.add(Optional.empty());
          wasIncluded = false;
        }
      } else {
        result.add(Optional.of(frame));
        wasIncluded = true;
      }
    }
    return result;
  }

  private static List<Optional<StackTraceElement>> collapseThrowableFrames(
      Throwable throwable, Predicate<StackTraceElement> excluded) {
    return collapseFrames(throwable.getStackTrace(), excluded);
  }

  public static String formatFrames(List<Optional<StackTraceElement>> frames) {
    // Each entry becomes a tab, then "at " and the frame or the hidden-frames marker; entries are
    // joined by the line separator with none after the last, and an empty list gives an empty
    // string.
    return frames
        .stream()
        .map(
            it ->
                "\t"
                    + it.map(element -> "at " + element).orElse("< ... hidden frames ... >"))
        .collect(Collectors.joining(lineSeparator));
  }

  public static void logException(@Nullable String message, Throwable throwable, Predicate<StackTraceElement> internalFramePredicate) {
    if (message != null && !message.isEmpty()) {
      log.info(marker, message);
    }

    List<Optional<StackTraceElement>> frames =
        collapseThrowableFrames(throwable, internalFramePredicate);
    // When every frame is internal, the raw top three frames are shown instead, so the log still
    // points somewhere; an empty stack trace stays empty.
    if (allFramesHidden(frames)) {
      frames = topFrames(throwable);
    }
    String formattedFrames = formatFrames(frames);

    log.info(
        marker,
        "An exception occurred: {}: {}" + lineSeparator + "{}",
        throwable.getClass().getName(),
        throwable.getMessage(),
        formattedFrames);

    // Log at most two levels of causes.
    int causeIndex = 0;
    // causeIndex limits the walk: for A caused by B caused by C caused by D, only B and C are
    // logged after A.
    while ((throwable.getCause()) != null && causeIndex < 2) {
      final Throwable cause = throwable.getCause();

      List<Optional<StackTraceElement>> causeFrames =
          collapseThrowableFrames(cause, internalFramePredicate);
      if (allFramesHidden(causeFrames)) {
        // if all frames would be hidden, log the top three frames instead.
        causeFrames = topFrames(cause);
      }

      final String formattedCauseFrames = formatFrames(causeFrames);
      // stop when the cause shows the same frames as the exception
      if (formattedCauseFrames.equals(formattedFrames)) {
        // formattedFrames is never reassigned, so each cause is compared with the top exception,
        // not with the cause before it.
        break;
      }
      log.info(
          marker,
          "Caused by: {}: {}" + lineSeparator + "{}",
          cause.getClass().getName(),
          cause.getMessage(),
          formattedCauseFrames);
      throwable = throwable.getCause();
      causeIndex++;
    }
  }

  /**
   * Used to get the first frames of an exception when the filter predicate would hide all of
   * them, so that something of the stack trace can still be reported.
   *
   * @param throwable the potential filtered exception
   * @return at most the top three frames of the exception
   */
  private static List<Optional<StackTraceElement>> topFrames(Throwable throwable) {
    return Stream.of(throwable.getStackTrace())
        .limit(3)
        .map(Optional::of)
        .collect(Collectors.toList());
  }

  private static boolean allFramesHidden(List<Optional<StackTraceElement>> frames) {
    // An empty list counts as all hidden, since no entry is present.
    return !frames.stream().anyMatch(Optional::isPresent);
  }

  /**
   * Matches the frames of class loading, reflection and classes under {@code com.zalviren.}.
   *
   * @return the predicate for internal frames
   */
  public static Predicate<StackTraceElement> internalFramePredicate() {
    // Frames of either kind count as internal; the class-loading test runs first and
    // short-circuits.
    return new ClassLoaderFrame().or(new OwnPackageFrame());
  }

  public static final class OwnPackageFrame implements Predicate<StackTraceElement>{
    @Override
    public final boolean test(StackTraceElement element) {
      final String className = element.getClassName();
      // The trailing dot keeps packages that only share the prefix, such as com.zalvirenx, from
      // matching.
      return className.startsWith("com.zalviren.");
    }
  }

  public static final class ClassLoaderFrame implements Predicate<StackTraceElement>{
    @Override
    public final boolean test(StackTraceElement element) {
      final String className = element.getClassName();
      // Both patterns must match the whole class name: java.lang.ClassLoader and
      // jdk.internal.reflect.NativeMethodAccessorImpl match, while com.example.MyClassLoader does
      // not.
      return classLoaderPattern.matcher(className).matches()
          || reflectionPattern.matcher(className).matches();
    }
    private static Pattern classLoaderPattern = Pattern.compile("^(java|javax|jdk|sun)\\..*ClassLoader.*$");
    private static Pattern reflectionPattern = Pattern.compile("^(jdk\\.internal|java\\.lang|sun)\\.reflect.*$");
  }

  /**
   * Unlike collapseFrames, this drops internal frames without leaving markers, returning a new,
   * shorter array.
   */
  public static StackTraceElement[] filterFrames(StackTraceElement[] frames) {
    return Arrays.stream(frames)
            .filter(new OwnPackageFrame().negate())
            .filter(new ClassLoaderFrame().negate())
            .toArray(StackTraceElement[]::new);
  }

  /**
   * Same as filterFrames, but also drops Spring framework frames and Spring-generated proxy
   * frames.
   */
  public static StackTraceElement[] filterFramesWithSpring(StackTraceElement[] frames) {
    return Arrays.stream(frames)
        .filter(new OwnPackageFrame().negate())
        .filter(new ClassLoaderFrame().negate())
        .filter(new SpringFrame().negate())
        .toArray(StackTraceElement[]::new);
  }

  /**
   * Drops own-package, class-loading and SecurityManager frames from the throwable's stack, but
   * keeps Spring frames.
   */
  public static StackTraceElement[] filterThrowableFrames(Throwable throwable) {
    return Arrays.stream(throwable.getStackTrace())
            .filter(new OwnPackageFrame().negate())
            .filter(new ClassLoaderFrame().negate())
            .filter(new SecurityManagerFrame().negate())
            .toArray(StackTraceElement[]::new);
  }

  public static final class SpringFrame implements Predicate<StackTraceElement>{
    @Override
    public final boolean test(StackTraceElement element) {
      final String className = element.getClassName();
      // The substring test catches CGLIB-generated subclass names wherever their package lies.
      return className.startsWith("org.springframework.") || className.contains("EnhancerBySpringCGLIB");
    }
  }

  public static final class SecurityManagerFrame implements Predicate<StackTraceElement>{
    @Override
    public final boolean test(StackTraceElement element) {
      final String className = element.getClassName();
      return className.equals("java.lang.SecurityManager");
    }
  }
}
