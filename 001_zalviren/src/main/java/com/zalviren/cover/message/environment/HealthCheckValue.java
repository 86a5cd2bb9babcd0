package com.zalviren.cover.message.environment;

/**
 * A message that also carries the value a health check reports, e.g. the unsupported Java version
 * found. Fact.getMessage wraps it into a HealthCheckValueMessage.
 */
public interface HealthCheckValue {
  /**
   * @return the value the health check reports; may be null
   */
  String getCheckValue();
}
