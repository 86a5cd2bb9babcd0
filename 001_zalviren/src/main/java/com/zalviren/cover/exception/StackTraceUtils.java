/*
 * Formats and logs exception stack traces with chosen frames collapsed into a placeholder line.
 * hideFrames marks frames matching a predicate as empty entries, convertToString renders those
 * entries one per line, and logExceptionWithStackTrace combines them for an exception and its
 * causes, falling back to the top frames when every frame would be hidden. The nested predicates
 * classify frames by class name, either as JDK class loader or reflection classes or as classes
 * under the com.zalviren. prefix, and getCauseUserStackTrace uses both to strip such frames
 * outright.
 */
package com.zalviren.cover.exception;

import com.zalviren.cover.logging.LogSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.Marker;

public class StackTraceUtils {

  private static final Logger logger = LogSupport.getLogger(StackTraceUtils.class);
  private static final Marker VERBOSE_INFO = LogSupport.getVerboseMarker();

  private static final String LINE_SEPARATOR = System.lineSeparator();
  /**
   * Number of leading frames shown when filtering would hide all of them.
   */
  private static final int NUMBER_OF_STACK_TRACE_ELEMENTS = 3;

  public static List<Optional<StackTraceElement>> hideFrames(final Throwable throwable,
                                                             final Predicate<StackTraceElement> predicate) {
    List<Optional<StackTraceElement>> list = new ArrayList<>();
    // Starts true so a hidden first frame still produces a placeholder; runs of hidden frames
    // collapse to one empty entry, so frames A, hidden B, hidden C, D give [A, empty, D].
    boolean shownPreviousElement = true;
    for (final StackTraceElement stackTraceElement : throwable.getStackTrace()) {
      if (predicate.test(stackTraceElement)) {
        //Do not add contiguous blanks as '< ... hidden frames ... >' on their own looks a bit weird
        if (shownPreviousElement) {
          list.add(Optional.empty());
          shownPreviousElement = false;
        }
      } else {
        list.add(Optional.of(stackTraceElement));
        shownPreviousElement = true;
      }
    }
    return list;
  }

  public static String convertToString(List<Optional<StackTraceElement>> stackTraceElements) {
    // Each entry is tab-indented and empty entries read as the hidden-frames placeholder; an empty
    // list yields an empty string.
    return stackTraceElements.stream()
        .map(stackTraceElement -> "\t" + stackTraceElement
            .map(StackTraceElement::toString)
            .orElse("< ... hidden frames ... >"))
        .collect(Collectors.joining(LINE_SEPARATOR));
  }

  /**
   * Logs the {@code exception}'s stack trace and up to two of its causes.
   *
   * @param explanation          preamble for log message if not {@code null} or empty.
   * @param exception            {@code Throwable} whose stack trace is to be logged
   * @param classifiedAsInternal predicate to classify {@code StackTraceElements} as being from internal code
   */
  public static void logExceptionWithStackTrace(@Nullable String explanation,
                                                Throwable exception,
                                                final Predicate<StackTraceElement> classifiedAsInternal) {

    if (explanation != null && !explanation.isEmpty()) {
      logger.info(VERBOSE_INFO, explanation);
    }

    List<Optional<StackTraceElement>> filteredStackTrace = hideFrames(exception, classifiedAsInternal);
    if (allFramesAreHidden(filteredStackTrace)) {
      // fall back to the top frames to avoid an empty stack trace
      filteredStackTrace = getTopStackTraceElements(exception);
    }

    final String stringStackTrace = convertToString(filteredStackTrace);

    logger.info(VERBOSE_INFO, "An exception occurred: {}: {}" + LINE_SEPARATOR + "{}",
                exception.getClass().getName(), exception.getMessage(), stringStackTrace);

    Throwable cause;
    int limit = 0;
    // At most two causes are logged: after the first, exception becomes that cause and limit
    // reaches 1, after the second limit reaches 2 and the loop stops.
    while ((cause = exception.getCause()) != null && limit < 2) {
      filteredStackTrace = hideFrames(cause, classifiedAsInternal);
      if (allFramesAreHidden(filteredStackTrace)) {
        filteredStackTrace = getTopStackTraceElements(cause);
      }
      final String causeStackTrace = convertToString(filteredStackTrace);
      // The comparison is with the outermost exception's rendered trace, since stringStackTrace is
      // not updated as the loop moves down the cause chain.
      if (causeStackTrace.equals(stringStackTrace)) {
        // Ignore we are saying the same thing.
        break;
      }

      logger.info(VERBOSE_INFO, "Caused by: {}: {}" + LINE_SEPARATOR + "{}",
                  cause.getClass().getName(), cause.getMessage(), causeStackTrace);

      exception = exception.getCause();
      limit++;
    }
  }

  private static List<Optional<StackTraceElement>> getTopStackTraceElements(Throwable exception) {
    // Returns up to three frames, fewer if the trace is shorter, with none hidden.
    return Stream.of(exception.getStackTrace())
        .limit(NUMBER_OF_STACK_TRACE_ELEMENTS)
        .map(Optional::of)
        .collect(Collectors.toList());
  }

  private static boolean allFramesAreHidden(List<Optional<StackTraceElement>> filteredStackTrace) {
    // Also true for an empty list, so an exception with no frames takes the fallback, which is
    // then empty too.
    return filteredStackTrace.stream().noneMatch(Optional::isPresent);
  }

  public static Predicate<StackTraceElement> isClassLoaderOrJavaReflectionOrDiffblueCode() {
    // Matches a frame if either predicate does, checking the class loader and reflection one
    // first.
    return new IsClassLoaderOrJavaReflectionCode().or(new IsDiffblueCode());
  }

  public static class IsClassLoaderOrJavaReflectionCode implements Predicate<StackTraceElement> {

    /**
     * Matches class loader classes in the java, javax, jdk and sun packages.
     */
    public static final Pattern CLASSLOADER_CLASS_PATTERN = Pattern.compile("^(java|javax|jdk|sun)\\..*ClassLoader.*$");

    /**
     * Matches reflection packages such as "java.lang.reflect.Method" or
     * "sun.reflect.NativeMethodAccessorImpl".
     */
    public static final Pattern JAVA_REFLECTION_PACKAGE = Pattern.compile("^(jdk\\.internal|java\\.lang|sun)\\.reflect.*$");

    @Override
    public boolean test(@NotNull final StackTraceElement stackTraceElement) {

      final String className = stackTraceElement.getClassName();

      return CLASSLOADER_CLASS_PATTERN.matcher(className).matches() ||
          JAVA_REFLECTION_PACKAGE.matcher(className).matches();

    }
  }

  /**
   * Keeps, in order, only frames that neither predicate matches, in a new array.
   */
  public static StackTraceElement[] getCauseUserStackTrace(StackTraceElement[] stackTraceElements) {
    return Arrays
        .stream(stackTraceElements)
        .filter(not(new StackTraceUtils.IsDiffblueCode()))
        .filter(not(new StackTraceUtils.IsClassLoaderOrJavaReflectionCode()))
        .toArray(StackTraceElement[]::new);
  }

  /**
   * Inverts the given predicate, as Predicate.negate does.
   */
  private static <T> Predicate<T> not(Predicate<T> predicate) {
    return t -> !predicate.test(t);
  }

  public static class IsDiffblueCode implements Predicate<StackTraceElement> {
    /**
     * The trailing dot keeps a class such as "com.zalvirenx.Foo" from matching.
     */
    public static final String DIFFBLUE_PACKAGE = "com.zalviren.";

    @Override
    public boolean test(@NotNull final StackTraceElement stackTraceElement) {

      return stackTraceElement.getClassName().startsWith(DIFFBLUE_PACKAGE);
    }
  }
}
