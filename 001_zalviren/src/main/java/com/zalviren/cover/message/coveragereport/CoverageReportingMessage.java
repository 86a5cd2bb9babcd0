package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base class for problems met while producing the coverage report.
 */
public abstract class CoverageReportingMessage extends BaseMessage {
  /**
   * Redeclared abstract so each coverage message supplies its own text, excluded from JSON.
   */
  @Override
  @JsonIgnore
  public abstract String getMessage();
}
