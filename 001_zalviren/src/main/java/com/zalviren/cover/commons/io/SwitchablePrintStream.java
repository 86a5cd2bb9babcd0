/*
 * Wraps a PrintStream and forwards each overridden write, print, println, printf, format and
 * append call to it only while an enabled flag is set. Otherwise each call does nothing. Methods
 * that return a PrintStream return this when disabled, so chained calls keep working. The flag is
 * volatile, so a toggle made on one thread is seen by writers on others. The flag is checked once
 * per call, so a call made while disabled drops all of its output. close never reaches the wrapped
 * stream; it only logs a warning.
 */
package com.zalviren.cover.commons.io;

import java.io.PrintStream;
import java.util.Locale;

import lombok.SneakyThrows;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogSupport;

/**
 * A print-stream pass-through wrapper implementation that silently swallows all print operations
 * when disabled.
 * <p>
 * <h2>Warning</h2>
 * Flushing is skipped while disabled, and requests to close are always ignored.
 */
public class SwitchablePrintStream extends PrintStream {
  private static final Logger LOGGER = LogSupport.getLogger(SwitchablePrintStream.class);

  /**
   * Starts enabled, so a freshly installed wrapper passes output through until disable is called.
   */
  private volatile boolean enabled = true;

  public final void enable() {
    this.enabled = true;
  }

  public final void disable() {
    this.enabled = false;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  /*
   * Construction
   */

  public SwitchablePrintStream(PrintStream forward) {
    // Output goes through this stream's own encoding and then into forward, which keeps its own
    // flushing behaviour.
    super(forward);
  }

  /*
   * Overridden behaviour
   */

  @Override
  public void flush() {
    // While disabled, data already buffered stays buffered and is only pushed out by a flush after
    // re-enabling.
    if (enabled) {
      super.flush();
    }
  }

  @Override
  public void close() {
    // Swallowing close keeps the process-wide stream usable after user code closes it.
    LOGGER.warn("User code tried to close stdout, ignoring silently");
  }

  @Override
  public void write(final int b) {
    // Single-byte writes are gated too, so output sent byte by byte is suppressed as well as text.
    if (enabled) {
      super.write(b);
    }
  }

  @Override
  public void write(final byte[] buffer, final int offset, final int length) {
    if (enabled) {
      // Bulk byte writes are gated separately, because callers can reach this overload directly
      // with a slice of a larger array.
      super.write(buffer, offset, length);
    }
  }

  @Override
  public void print(final boolean b) {
    if (enabled) {
      super.print(b);
    }
  }

  @Override
  public void print(final char c) {
    if (enabled) {
      super.print(c);
    }
  }

  @Override
  public void print(final int i) {
    if (enabled) {
      super.print(i);
    }
  }

  @Override
  public void print(final long l) {
    if (enabled) {
      super.print(l);
    }
  }

  @Override
  public void print(final float f) {
    if (enabled) {
      super.print(f);
    }
  }

  @Override
  public void print(final double d) {
    if (enabled) {
      super.print(d);
    }
  }

  @Override
  public void print(final char[] s) {
    if (enabled) {
      super.print(s);
    }
  }

  @Override
  public void print(final String s) {
    if (enabled) {
      super.print(s);
    }
  }

  @Override
  public void print(final Object obj) {
    if (enabled) {
      super.print(obj);
    }
  }

  @Override
  public void println() {
    if (enabled) {
      super.println();
    }
  }

  @Override
  public void println(final boolean x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(final char x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(final int x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(final long x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(final float x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(final double x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(final char[] x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(final String x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(final Object x) {
    if (enabled) {
      super.println(x);
    }
  }

  @Override
  public PrintStream printf(final String format, final Object... any) {
    if (enabled) {
      // When disabled the format string is never processed, so the arguments' toString methods are
      // not invoked.
      return super.printf(format, any);
    }

    return this;
  }

  @Override
  public PrintStream printf(final Locale l, final String format,
      final Object... any) {
    if (enabled) {
      return super.printf(l, format, any);
    }

    return this;
  }

  @Override
  public PrintStream format(final String format, final Object... any) {
    if (enabled) {
      return super.format(format, any);
    }
    return this;
  }

  @Override
  public PrintStream format(final Locale l, final String format, final Object... any) {
    if (enabled) {
      return super.format(l, format, any);
    }
    return this;
  }

  @Override
  public PrintStream append(CharSequence csq) {
    if (enabled) {
      // When enabled, a null sequence is appended as the text "null" by the inherited behaviour.
      return super.append(csq);
    }

    return this;
  }

  @Override
  public PrintStream append(CharSequence csq, int start, int end) {
    if (enabled) {
      // When enabled, start and end index into the sequence, or into "null" when csq is null; when
      // disabled the range is never checked.
      return super.append(csq, start, end);
    }

    return this;
  }

  @Override
  public PrintStream append(char c) {
    if (enabled) {
      return super.append(c);
    }

    return this;
  }

  @Override
  @SneakyThrows
  public void write(final byte[] buffer) {
    if (enabled) {
      super.write(buffer);
    }
  }

}
