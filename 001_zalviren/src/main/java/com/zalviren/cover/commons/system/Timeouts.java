package com.zalviren.cover.commons.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Objects;

/**
 * The time limits for analysing one method: the soft timeout after which work is wound down, the
 * hard timeout after which it is stopped, the time allowed for a Spring context to start, and the
 * limit for the first execution of the code under test.
 */
public final class Timeouts {
  private final Duration softTimeout;
  private final Duration hardTimeout;
  private final Duration springStartupTimeout;
  private final Duration initialExecutionTimeout;

  /** The initial execution gets the soft timeout. */
  public Timeouts(Duration softTimeout, Duration hardTimeout, Duration springStartupTimeout) {
    this(softTimeout, hardTimeout, springStartupTimeout, softTimeout);
  }

  @JsonCreator
  public Timeouts(
      @JsonProperty("softTimeout") Duration softTimeout,
      @JsonProperty("hardTimeout") Duration hardTimeout,
      @JsonProperty("springStartupTimeout") Duration springStartupTimeout,
      @JsonProperty("initialExecutionTimeout") Duration initialExecutionTimeout) {
    this.softTimeout = softTimeout;
    this.hardTimeout = hardTimeout;
    this.springStartupTimeout = springStartupTimeout;
    this.initialExecutionTimeout = initialExecutionTimeout;
  }

  public Duration getSoftTimeout() {
    return softTimeout;
  }

  public Duration getHardTimeout() {
    return hardTimeout;
  }

  public Duration getSpringStartupTimeout() {
    return springStartupTimeout;
  }

  public Duration getInitialExecutionTimeout() {
    return initialExecutionTimeout;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Timeouts)) {
      return false;
    }
    Timeouts that = (Timeouts) o;
    return Objects.equals(softTimeout, that.softTimeout)
        && Objects.equals(hardTimeout, that.hardTimeout)
        && Objects.equals(springStartupTimeout, that.springStartupTimeout)
        && Objects.equals(initialExecutionTimeout, that.initialExecutionTimeout);
  }

  @Override
  public int hashCode() {
    return Objects.hash(softTimeout, hardTimeout, springStartupTimeout, initialExecutionTimeout);
  }

  @Override
  public String toString() {
    return "Timeouts{soft=" + softTimeout + ", hard=" + hardTimeout + ", springStartup="
        + springStartupTimeout + ", initialExecution=" + initialExecutionTimeout + "}";
  }
}
