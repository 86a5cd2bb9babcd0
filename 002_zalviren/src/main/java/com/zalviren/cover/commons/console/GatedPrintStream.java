/*
 * PrintStream over a delegate stream whose output can be switched off. Every write, print,
 * println, printf, format and append override checks the enabled flag first. When the flag is off,
 * it drops the output and returns at once, or returns this where the method chains. flush is gated
 * the same way, and close never closes the delegate but only logs a warning. The flag starts on
 * and is toggled through enable and disable, as ConsoleRedirector does for stdout and stderr.
 */
package com.zalviren.cover.commons.console;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.utils.SuppressFBWarnings;

import java.io.PrintStream;
import java.util.Locale;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * Allows better control over stdout & stderr streams.
 */
public class GatedPrintStream extends PrintStream {

  private static final Logger LOG = LogConfig.getLoggerFor(GatedPrintStream.class);

  /**
   * Volatile so that a toggle made on one thread is seen at once by threads that are printing.
   */
  private volatile boolean enabled;

  public final void enable(){
    enabled = true;
  }

  public final void disable(){
    enabled = false;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  @SuppressFBWarnings(
      values = "DM_DEFAULT_ENCODING",
      reason = "Encoding is irrelevant here since we delegate to another PrintStream")
  public GatedPrintStream(PrintStream delegate) {
    // The delegate becomes the underlying stream, so every permitted byte goes straight to it.
    super(delegate);
    enabled = true;
  }

  @Override
  public void flush() {
    // Skipping flush while muted means a disabled stream does no work at all on the delegate.
    if (!enabled) return;

    super.flush();
  }

  @Override
  public void close() {
    // The delegate stays open; under ConsoleRedirector it is the original stdout or stderr, and
    // closing it would end that output for the whole process.
    LOG.warn("User code tried to close stdout, ignoring silently");
  }

  @Override
  public void write(int b) {
    // The raw byte writes are gated as well as the print methods, so bytes pushed in directly are
    // muted along with printed text.
    if (!enabled) return;

    super.write(b);
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    if (!enabled) return;

    super.write(buf, off, len);
  }

  @Override
  public void print(boolean b) {
    if (!enabled) return;

    super.print(b);
  }

  @Override
  public void print(char c) {
    if (!enabled) return;

    super.print(c);
  }

  @Override
  public void print(int i) {
    if (!enabled) return;

    super.print(i);
  }

  @Override
  public void print(long l) {
    if (!enabled) return;

    super.print(l);
  }

  @Override
  public void print(float f) {
    if (!enabled) return;

    super.print(f);
  }

  @Override
  public void print(double d) {
    if (!enabled) return;

    super.print(d);
  }

  @Override
  public void print(char[] s) {
    if (!enabled) return;

    super.print(s);
  }

  @Override
  public void print(String s) {
    if (!enabled) return;

    super.print(s);
  }

  @Override
  public void print(Object obj) {
    if (!enabled) return;

    super.print(obj);
  }

  @Override
  public void println() {
    if (!enabled) return;

    super.println();
  }

  @Override
  public void println(boolean x) {
    if (!enabled) return;

    super.println(x);
  }

  @Override
  public void println(char x) {
    if (!enabled) return;

    super.println(x);
  }

  @Override
  public void println(int x) {
    if (!enabled) return;

    super.println(x);
  }

  @Override
  public void println(long x) {
    if (!enabled) return;

    super.println(x);
  }

  @Override
  public void println(float x) {
    if (!enabled) return;

    super.println(x);
  }

  @Override
  public void println(double x) {
    if (!enabled) return;

    super.println(x);
  }

  @Override
  public void println(char[] x) {
    if (!enabled) return;

    super.println(x);
  }

  @Override
  public void println(String x) {
    if (!enabled) return;
    super.println(x);
  }

  @Override
  public void println(Object x) {
    if (!enabled) return;

    super.println(x);
  }

  @Override
  public PrintStream printf(String format, Object... args) {
    // Returning this keeps chained calls such as printf(...).println() working while muted, and
    // the arguments are never formatted.
    if (!enabled) return this;

    return super.printf(format, args);
  }

  @Override
  public PrintStream printf(Locale l, String format, Object... args) {
    if (!enabled) return this;

    return super.printf(l, format, args);
  }

  @Override
  public PrintStream format(String format, Object... args) {
    if (!enabled) return this;

    return super.format(format, args);
  }

  @Override
  public PrintStream format(Locale l, String format, Object... args) {
    if (!enabled) return this;

    return super.format(l, format, args);
  }

  @Override
  public PrintStream append(CharSequence csq) {
    if (!enabled) return this;

    return super.append(csq);
  }

  @Override
  public PrintStream append(CharSequence csq, int start, int end) {
    if (!enabled) return this;

    return super.append(csq, start, end);
  }

  @Override
  public PrintStream append(char c) {
    if (!enabled) return this;

    return super.append(c);
  }

  @Override
  @SneakyThrows
  public void write(byte[] b) {
    if (enabled) {
      super.write(b);
    }
  }
}
