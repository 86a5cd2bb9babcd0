/*
 * Reports that a named service failed to start because of an I/O error, keeping the IOException as
 * cause and folding getCauseMessage() into the text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The service could not be started due to some I/O error.
 */
public class ServiceStartupIOMessage extends EnvironmentMessage implements
    NonSerializableException {

  public final String service;

  public ServiceStartupIOMessage(String service, IOException cause) {
    initCause(cause);
    this.service = service;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // This puts "the" before the name, so the test instance gives "Failed to start up the test:
    // I/O error - " followed by the cause text.
    return String.format(
        "Failed to start up the %s: I/O error - %s",
        service, getCauseMessage());
  }

  @TestingOnly
  static List<ServiceStartupIOMessage> createTestInstances() {
    return Collections.singletonList(new ServiceStartupIOMessage(
        "test",
        new IOException("dummy")));
  }
}
