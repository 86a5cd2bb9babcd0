/*
 * Changes how logback renders an exception: the whole trace starts on a new line, and each frame
 * list is produced by ExceptionLogger with its default predicate instead of by logback's own frame
 * printing.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import java.util.Arrays;

public class FilteringThrowableProxyConverter extends ThrowableProxyConverter {
  @Override
  protected String throwableProxyToString(IThrowableProxy tp) {
    return System.lineSeparator() + super.throwableProxyToString(tp);
  }

  @Override
  protected void subjoinSTEPArray(StringBuilder buf, int indentLevel, IThrowableProxy stfiProxy) {
    StackTraceElement[] stepArray = Arrays
      .stream(stfiProxy.getStackTraceElementProxyArray())
      .map(StackTraceElementProxy::getStackTraceElement)
      .toArray(StackTraceElement[]::new);

    buf.append(ExceptionLogger.formatFrames(
      ExceptionLogger.toOptionalFrames(stepArray, ExceptionLogger.defaultPredicate())
    ));
    // && binds before ||, so a separator is added when a cause exists or the suppressed array is
    // non-empty, which puts the following section on its own line.
    if (stfiProxy.getCause() != null || stfiProxy.getSuppressed() != null && stfiProxy.getSuppressed().length > 0) {
      buf.append(System.lineSeparator());
    }
  }
}
