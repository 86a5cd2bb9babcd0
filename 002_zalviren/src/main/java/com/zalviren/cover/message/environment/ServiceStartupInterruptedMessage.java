/*
 * Reports that starting a named service was interrupted while waiting for a reply, keeping only
 * the service name, which Jackson binds from the service property.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Starting the service was interrupted while waiting for a reply.
 */
public class ServiceStartupInterruptedMessage extends EnvironmentMessage {

  public final String service;

  public ServiceStartupInterruptedMessage(@JsonProperty("service") String service) {
    this.service = service;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // No cause is attached, so the text is fixed apart from the name.
    return String.format("Failed to start up %s: Interrupted while waiting for a reply.", service);
  }

  @TestingOnly
  static List<ServiceStartupInterruptedMessage> createTestInstances() {
    return Collections.singletonList(new ServiceStartupInterruptedMessage("test"));
  }
}
