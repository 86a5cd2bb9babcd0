package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The dependent service failed to start up due to being interrupted while waiting for a reply.
 */
public class ServiceStartupInterruptedMessage extends EnvironmentMessage {

  public final String service;

  /**
   * Only the service name is kept, bound by Jackson as "service"; no cause is recorded.
   */
  public ServiceStartupInterruptedMessage(@JsonProperty("service") String service ) {
    this.service = service;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // For example, "test" gives "Failed to start up test: Interrupted while waiting for a reply."
    return String.format(
        "Failed to start up %s: Interrupted while waiting for a reply.", service);
  }

  static List<ServiceStartupInterruptedMessage> createTestInstances() {
    return Collections.singletonList(
        new ServiceStartupInterruptedMessage("test"));
  }
}
