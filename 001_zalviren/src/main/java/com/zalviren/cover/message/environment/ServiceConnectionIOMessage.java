package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * An I/O related exception occurred while trying to connect to a dependent service.
 */
public class ServiceConnectionIOMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;

  /**
   * @param service the name of the service we're failing to connect to
   * @param cause the exception which has occurred while trying to connect to the service
   */
  public ServiceConnectionIOMessage(String service, IOException cause) {
    // A Throwable takes initCause only once, so a second call would throw IllegalStateException.
    this.initCause(cause);
    this.service = service;
  }

  /**
   * Kept out of JSON. The sample ("test", IOException("dummy")) gives "Failed to connect to test:
   * I/O error - " followed by what getCauseMessage returns.
   */
  @Override
  @JsonIgnore
  public String getMessage() {
    return String.format("Failed to connect to %s: I/O error - %s", service, getCauseMessage());
  }

  static List<ServiceConnectionIOMessage> createTestInstances() {
    return Collections.singletonList(
        new ServiceConnectionIOMessage("test", new IOException("dummy")));
  }
}
