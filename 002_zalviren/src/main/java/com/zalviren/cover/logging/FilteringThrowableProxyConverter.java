package com.zalviren.cover.logging;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A custom logback pattern converter that collapses internal stack frames (the program's own
 * classes, class loading and reflection) into a hidden-frames marker.
 */
public class FilteringThrowableProxyConverter extends ThrowableProxyConverter {
  /** Same behaviour as {@link ThrowableProxyConverter}, except that the stack trace is preceded by a line separator. */
  @Override
  protected String throwableProxyToString(IThrowableProxy tp) {
    // The line separator puts the first trace line on its own line instead of after the log
    // message.
    return System.lineSeparator() + super.throwableProxyToString(tp);
  }

  /** Appends the stack frames of the proxy with internal frames collapsed. */
  @Override
  protected void subjoinSTEPArray(StringBuilder buf, int indent, IThrowableProxy tp) {
    // The proxies are unwrapped to plain frames because StackTraces only works on
    // StackTraceElement. The indent argument is ignored, so frames always get a single tab.
    final StackTraceElement[] stackTraceElements =
        Arrays.stream(tp.getStackTraceElementProxyArray())
            .map(StackTraceElementProxy::getStackTraceElement)
            .toArray(StackTraceElement[]::new);

    final Predicate<StackTraceElement> internalFrames = StackTraces.internalFramePredicate();

    final List<Optional<StackTraceElement>> stackFrames =
        StackTraces.collapseFrames(stackTraceElements, internalFrames);

    buf.append(StackTraces.formatFrames(stackFrames));

    // formatFrames leaves no trailing separator. Without this, a following cause or suppressed
    // section would start on the last frame's line.
    if ((tp.getCause() != null)
        || (tp.getSuppressed() != null && tp.getSuppressed().length > 0)) {
      buf.append(System.lineSeparator());
    }
  }
}
