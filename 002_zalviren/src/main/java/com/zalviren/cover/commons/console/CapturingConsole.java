/*
 * Redirects System.out and System.err into in-memory line capture from construction until close,
 * which restores the streams that were installed when the object was built. Each stream gets its
 * own LineCapturingStream labelled out or err. Bytes accumulate until a newline, and then the
 * decoded line is appended to the shared capturedLines list with its label in front. The expected
 * order is construct, let code print, then close.
 */
package com.zalviren.cover.commons.console;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures stderr / stdout streams by piping them through to a byte array based capture buffer.
 */
public class CapturingConsole implements ConsoleSink {

  /**
   * Inner rather than static, so every completed line lands in the enclosing console's
   * capturedLines.
   */
  final class LineCapturingStream extends OutputStream {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final String label;

    public LineCapturingStream(String label) {
      this.label = label;
    }

    @Override
    public void write(int b) {
      switch (b) {
          // On any new line drain the buffer to the capture list
        case '\n':
          try {
            // Bytes are decoded only once the line is complete, so a multi-byte character split
            // across writes still decodes whole. Writing a\r\nb to out captures "out a" and keeps
            // b buffered until the next newline; text with no final newline is never captured.
            capturedLines.add(label + " " + buffer.toString(Charset.defaultCharset().name()));
          } catch (UnsupportedEncodingException e) {
            throw new BaseException(
                new UnexpectedMessage(
                    String.format(
                        "Default charset %s should never be unsupported",
                        Charset.defaultCharset().name()),
                    e));
          }
          // Clearing the buffer here keeps each captured line separate from the next one.
          buffer.reset();
          break;
          // Drop any CR, lines are split on new lines only
        case '\r':
          break;
        default:
          buffer.write(b);
      }
    }
  }

  static {
    LogConfig.getLoggerFor(CapturingConsole.class);
  }

  private final List<String> capturedLines;
  private final PrintStream originalOut;
  private final PrintStream originalErr;

  public CapturingConsole() {
    capturedLines = new ArrayList<>();
    // Saved before replacement, because close relies on these fields to undo the redirection.
    originalOut = System.out;
    originalErr = System.err;

    try {
      System.setOut(new PrintStream(new LineCapturingStream("out"), false, Charset.defaultCharset().name()));
      System.setErr(new PrintStream(new LineCapturingStream("err"), false, Charset.defaultCharset().name()));
    } catch (UnsupportedEncodingException e) {
      throw new BaseException(
          new UnexpectedMessage(
              String.format(
                  "Default charset %s should never be unsupported",
                  Charset.defaultCharset().name()),
              e));
    }
  }

  @Override
  public void close() {
    System.setOut(originalOut);
    System.setErr(originalErr);
  }
}
