/*
 * Reports that a named service gave no response within a timeout, keeping the service name and the
 * Duration but no cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The service is unresponsive.
 */
public class ServiceConnectionUnresponsiveMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;
  public final Duration timeout;

  public ServiceConnectionUnresponsiveMessage(String service, Duration timeout) {
    this.service = service;
    this.timeout = timeout;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Duration prints in ISO-8601 form, so a 30-second timeout gives "No response after PT30S" and
    // the test instance's Duration.ZERO gives PT0S.
    return String.format(
        "Failed to communicate with %s: No response after %s",
        service, timeout);
  }

  @TestingOnly
  static List<ServiceConnectionUnresponsiveMessage> createTestInstances() {
    return Collections.singletonList(new ServiceConnectionUnresponsiveMessage(
        "test",
        Duration.ZERO));
  }
}
