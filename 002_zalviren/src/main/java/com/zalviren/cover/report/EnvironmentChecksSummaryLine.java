/*
 * One row of the environment checks table, made of fact description, value and status and rendered
 * as fixed-width columns.
 */
package com.zalviren.cover.report;

import org.apache.commons.lang.StringUtils;

public class EnvironmentChecksSummaryLine {
  private final String fact;
  private final String value;
  private final String status;

  public String getFact() {
    return fact;
  }

  public String getValue() {
    return value;
  }

  public String getStatus() {
    return status;
  }

  public EnvironmentChecksSummaryLine(String fact, String value, String status) {
    this.fact = fact;
    this.value = value;
    this.status = status;
  }

  public String toString() {
    // Columns are right-padded to 30, 20 and 15 characters. rightPad does not truncate, so longer
    // text pushes the later columns to the right.
    return StringUtils.rightPad(fact, 30)
        + StringUtils.rightPad(value, 20)
        + StringUtils.rightPad(status, 15);
  }
}
