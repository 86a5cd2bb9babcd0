/*
 * Reports an I/O failure that stopped a named dependent service from starting, with the
 * IOException recorded as its cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The dependent service failed to start up due to an I/O related exception.
 */
public class ServiceStartupIOMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;

  public ServiceStartupIOMessage(String service, IOException cause) {
    this.initCause(cause);
    this.service = service;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The wording puts "the" before the service name, so "test" gives "Failed to start up the
    // test: I/O error - " followed by the getCauseMessage text.
    return String.format("Failed to start up the %s: I/O error - %s", service, getCauseMessage());
  }

  static List<ServiceStartupIOMessage> createTestInstances() {
    return Collections.singletonList(
        new ServiceStartupIOMessage("test", new IOException("dummy")));
  }
}
