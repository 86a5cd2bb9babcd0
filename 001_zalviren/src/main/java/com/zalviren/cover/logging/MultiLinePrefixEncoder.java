/*
 * Encodes each event's formatted message line by line. The output of the prefixLine1 layout goes
 * before the first line, and the output of the prefixLineN layout goes before every later line.
 * Both prefixes are logback patterns that start compiles into PatternLayouts. The setters must
 * therefore run before start, and later changes have no effect until start runs again.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.encoder.EncoderBase;

import java.nio.charset.Charset;

public class MultiLinePrefixEncoder extends EncoderBase<ILoggingEvent> {

  private Layout<ILoggingEvent> firstLineLayout;
  private Layout<ILoggingEvent> otherLinesLayout;
  private String prefixLine1 = "";
  private String prefixLineN = "";
  private Charset charset;

  @Override
  public void start() {
    final PatternLayout firstLineLayout = new PatternLayout();
    firstLineLayout.setContext(context);
    firstLineLayout.setPattern(this.prefixLine1);
    firstLineLayout.setOutputPatternAsHeader(false);
    firstLineLayout.start();
    this.firstLineLayout = firstLineLayout;

    final PatternLayout otherLinesLayout = new PatternLayout();
    otherLinesLayout.setContext(context);
    otherLinesLayout.setPattern(this.prefixLineN);
    otherLinesLayout.setOutputPatternAsHeader(false);
    otherLinesLayout.start();
    this.otherLinesLayout = otherLinesLayout;

    super.start();
  }

  @Override
  public byte[] headerBytes() {
    return new byte[0];
  }

  @Override
  public byte[] footerBytes() {
    return new byte[0];
  }

  public void setPrefixLine1(String prefixLine1) {
    this.prefixLine1 = prefixLine1;
  }

  public void setPrefixLineN(String prefixLineN) {
    this.prefixLineN = prefixLineN;
  }

  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  @Override
  public byte[] encode(ILoggingEvent event) {
    String prefix = firstLineLayout.doLayout(event);

    StringBuilder sb = new StringBuilder();
    // For the message "a\nb" the result is prefix1, "a", a separator, prefixN, "b", a separator.
    // split drops trailing empty lines, and an empty message still gives one prefixed line.
    String[] messageLines = event.getFormattedMessage().split("\\r?\\n");
    for (int i = 0; i < messageLines.length; i++) {
      if (i == 1) {
        // Use otherLinesLayout for prefix after the first line of output.
        prefix = otherLinesLayout.doLayout(event);
      }
      sb.append(prefix).append(messageLines[i]).append(CoreConstants.LINE_SEPARATOR);
    }

    String result = sb.toString();
    // Without a configured charset, the platform default charset is used.
    return charset == null ? result.getBytes(Charset.defaultCharset()) : result.getBytes(charset);
  }
}
