/*
 * Reports that a named service sent no port within a given timeout; it holds just the service name
 * and the Duration waited, with no cause, and builds its text from both.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * No port has been sent by the service within the timeout.
 */
public class ServiceConnectionNoPortSentMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;
  public final Duration timeout;

  public ServiceConnectionNoPortSentMessage(String service, Duration timeout) {
    this.service = service;
    this.timeout = timeout;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The timeout prints in Duration's ISO-8601 form, so the test instance with Duration.ZERO
    // reads "No port information after PT0S".
    return String.format(
        "Failed to communicate with %s: No port information after %s",
        service, timeout);
  }

  @TestingOnly
  static List<ServiceConnectionNoPortSentMessage> createTestInstances() {
    return Collections.singletonList(new ServiceConnectionNoPortSentMessage(
        "test",
        Duration.ZERO));
  }
}
