/*
 * Chooses the ANSI foreground for a logback color pattern from the event level: bold red for
 * ERROR, bold yellow for WARN and bold blue for INFO. DEBUG, TRACE and any other level get the
 * default color.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.color.ANSIConstants;
import ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase;

public class ColorConverter extends ForegroundCompositeConverterBase<ILoggingEvent> {
  @Override
  protected String getForegroundColorCode(ILoggingEvent event) {
    Level level = event.getLevel();
    return switch(level.toInt()) {
      case Level.ERROR_INT -> ANSIConstants.BOLD + ANSIConstants.RED_FG;
      case Level.WARN_INT -> ANSIConstants.BOLD + ANSIConstants.YELLOW_FG;
      case Level.INFO_INT -> ANSIConstants.BOLD + ANSIConstants.BLUE_FG;
      default -> ANSIConstants.DEFAULT_FG;
    };
  }
}
