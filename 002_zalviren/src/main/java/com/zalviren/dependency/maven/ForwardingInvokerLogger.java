/*
 * Wraps an Invoker logger so that each single-argument debug message is also handed to a listener
 * before it reaches the wrapped logger. Every other method, including the threshold accessors,
 * passes straight through to the delegate. Debug is reported as always enabled, so a caller that
 * checks isDebugEnabled before logging still produces the debug messages that MavenBuildTool's
 * listener collects.
 */
package com.zalviren.dependency.maven;

import java.util.function.Consumer;

import org.apache.maven.shared.invoker.InvokerLogger;

public final class ForwardingInvokerLogger implements InvokerLogger {

  private final InvokerLogger delegate;

  private final Consumer<String> listener;

  public ForwardingInvokerLogger(InvokerLogger delegate, Consumer<String> listener) {
    this.delegate = delegate;
    this.listener = listener;
  }

  @Override
  public final void debug(String message) {
    // The listener runs first, so it sees the message even if the delegate's own threshold drops
    // it. The two-argument debug overload goes only to the delegate.
    this.listener.accept(message);
    this.delegate.debug(message);
  }

  @Override
  public final void debug(String message, Throwable error) {
    this.delegate.debug(message, error);
  }

  @Override
  public final boolean isDebugEnabled() {
    return true;
  }

  @Override
  public final void info(String message) {
    this.delegate.info(message);
  }

  @Override
  public final void info(String message, Throwable error) {
    this.delegate.info(message, error);
  }

  @Override
  public final boolean isInfoEnabled() {
    return this.delegate.isInfoEnabled();
  }

  @Override
  public final void warn(String message) {
    this.delegate.warn(message);
  }

  @Override
  public final void warn(String message, Throwable error) {
    this.delegate.warn(message, error);
  }

  @Override
  public final boolean isWarnEnabled() {
    return this.delegate.isWarnEnabled();
  }

  @Override
  public final void error(String message) {
    this.delegate.error(message);
  }

  @Override
  public final void error(String message, Throwable error) {
    this.delegate.error(message, error);
  }

  @Override
  public final boolean isErrorEnabled() {
    return this.delegate.isErrorEnabled();
  }

  @Override
  public final void fatalError(String message) {
    this.delegate.fatalError(message);
  }

  @Override
  public final void fatalError(String message, Throwable throwable) {
    this.delegate.fatalError(message, throwable);
  }

  @Override
  public final boolean isFatalErrorEnabled() {
    return this.delegate.isFatalErrorEnabled();
  }

  @Override
  public final void setThreshold(int threshold) {
    this.delegate.setThreshold(threshold);
  }

  @Override
  public final int getThreshold() {
    return this.delegate.getThreshold();
  }
}
