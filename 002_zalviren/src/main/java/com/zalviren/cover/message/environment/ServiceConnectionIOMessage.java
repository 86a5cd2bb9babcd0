/*
 * Reports an I/O failure while connecting to a named service, keeping the IOException as the
 * cause; getMessage joins the service name with getCauseMessage(), and the constructor has no JSON
 * property names.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Could not connect to the service due to some I/O error.
 */
public class ServiceConnectionIOMessage extends EnvironmentMessage implements
    NonSerializableException {

  public final String service;

  public ServiceConnectionIOMessage(String service, IOException cause) {
    initCause(cause);
    this.service = service;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // With service "test" this begins "Failed to connect to test: I/O error - " and ends with the
    // cause text.
    return String.format(
        "Failed to connect to %s: I/O error - %s",
        service, getCauseMessage());
  }

  @TestingOnly
  static List<ServiceConnectionIOMessage> createTestInstances() {
    return Collections.singletonList(new ServiceConnectionIOMessage(
        "test",
        new IOException("dummy")));
  }
}
