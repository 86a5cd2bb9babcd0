/*
 * Redirects System.out and System.err, from construction until close, into two line-splitting
 * streams. Both append each completed line, tagged "out" or "err", to one shared list. The
 * original streams are taken when the object is created, so each close restores whatever was
 * installed just before that capture. Overlapping captures must therefore close in reverse order.
 * Close records any unterminated trailing text as a final line before the originals are restored.
 */
package com.zalviren.cover.commons.io;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Instance of system-out and system-err stream capturing. Output is collected line by line until
 * the capture is closed, which restores the original streams.
 */
public class StreamCapture implements IoCapture {
  private static final Logger LOGGER = LogSupport.getLogger(StreamCapture.class);

  /**
   * Holds lines from both streams in arrival order; writers synchronize on this list, since either
   * stream may be written from any thread.
   */
  private final List<String> lines = new ArrayList<>();
  /**
   * Field initializers run before the constructor body, so these hold the streams in place before
   * the redirection.
   */
  private final PrintStream originalOut = System.out;
  private final PrintStream originalErr = System.err;
  private final LineCaptureStream outCapture = new LineCaptureStream("out");
  private final LineCaptureStream errCapture = new LineCaptureStream("err");

  public StreamCapture() {
    try {
      // OutputStream's default bulk write calls write(int) per byte, so every byte printed reaches
      // the line logic below.
      System.setOut(
          new PrintStream(outCapture, false, Charset.defaultCharset().name()));

      System.setErr(
          new PrintStream(errCapture, false, Charset.defaultCharset().name()));
    } catch (final UnsupportedEncodingException exception) {
      throw new BaseException(new UnexpectedMessage(
          String.format("Default charset %s should never be unsupported",
              Charset.defaultCharset().name()), exception));
    }
  }

  /*
   * Scoped facet
   */

  @Override
  public void close() {
    // Done before restoring so text without a final newline, e.g. print("abc"), is kept as "out
    // abc"; an empty buffer adds nothing.
    outCapture.completeLine();
    errCapture.completeLine();
    System.setOut(originalOut);
    System.setErr(originalErr);
  }

  /*
   * Line capturing output stream
   */

  final class LineCaptureStream extends OutputStream {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final String prefix;

    private StreamCapture owner = StreamCapture.this;

    public LineCaptureStream(final String prefix) {
      this.prefix = prefix;
    }

    private void completeLine() {
      if (buffer.size() > 0) {
        write('\n');
      }
    }

    /**
     * A whole line's bytes are decoded at once, so multi-byte characters survive. For example,
     * "hi\r\n" on stderr yields the entry "err hi".
     */
    @Override
    public final void write(final int value) {

      // Newline
      if (value == '\n') {
        try {
          synchronized (owner.lines) {
            owner.lines.add(prefix + " " + buffer.toString(Charset.defaultCharset().name()));
          }
        } catch (final UnsupportedEncodingException exception) {
          throw new BaseException(new UnexpectedMessage(
              String.format("Default charset %s should never be unsupported",
                  Charset.defaultCharset().name()), exception));
        }
        // Clearing the buffer makes the next line start empty instead of repeating the previous
        // text.
        buffer.reset();
        return;
      }

      // Carriage return (ignore as per usual)
      if (value == '\r') {
        return;
      }

      // Put character into the line buffer until the next newline
      buffer.write(value);

    }
  }

}
