package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The dependent service didn't respond to a message while we were waiting for it.
 */
public class ServiceConnectionUnresponsiveMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;
  /**
   * Used only in the message text; nothing in this class waits on it.
   */
  public final Duration timeout;

  /**
   * @param service the name of the service we're failing to communicate with
   * @param timeout How long until we gave up waiting for the service to respond.
   */
  public ServiceConnectionUnresponsiveMessage(String service, Duration timeout) {
    this.service = service;
    this.timeout = timeout;
  }

  /**
   * Duration renders in ISO-8601 form, so Duration.ZERO gives "Failed to communicate with test: No
   * response after PT0S". Two minutes would read "PT2M".
   */
  @Override
  @JsonIgnore
  public String getMessage() {
    return String.format(
        "Failed to communicate with %s: No response after %s", service, timeout);
  }

  static List<ServiceConnectionUnresponsiveMessage> createTestInstances() {
    return Collections.singletonList(
        new ServiceConnectionUnresponsiveMessage("test", Duration.ZERO));
  }
}
