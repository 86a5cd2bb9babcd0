package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The dependent service didn't send its port information in time.
 */
public class ServiceConnectionNoPortSentMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;
  /**
   * Used only in the message text; nothing in this class waits on it.
   */
  public final Duration timeout;

  /**
   * @param service the name of the service we're failing to connect to
   * @param timeout How long until we gave up waiting for the port to be told.
   */
  public ServiceConnectionNoPortSentMessage(String service, Duration timeout) {
    this.service = service;
    this.timeout = timeout;
  }

  /**
   * Duration prints in ISO-8601 form: Duration.ZERO shows as "PT0S" and thirty seconds as "PT30S".
   * So the sample reads "Failed to communicate with test: No port information after PT0S".
   */
  @Override
  @JsonIgnore
  public String getMessage() {
    return String.format(
        "Failed to communicate with %s: No port information after %s",
        service, timeout);
  }

  static List<ServiceConnectionNoPortSentMessage> createTestInstances() {
    return Collections.singletonList(new ServiceConnectionNoPortSentMessage("test", Duration.ZERO));
  }
}
