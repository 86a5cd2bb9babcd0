/*
 * Reports an SSL failure while connecting to a named service, with the SSLException kept as the
 * cause and merged into the text through getCauseMessage().
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Could not connect to the service due to an SSL error.
 */
public class ServiceConnectionSSLMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;

  public ServiceConnectionSSLMessage(String service, SSLException cause) {
    initCause(cause);
    this.service = service;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // For the test instance this starts "Failed to connect to test: SSL error - " before the cause
    // text.
    return String.format(
        "Failed to connect to %s: SSL error - %s",
        service, getCauseMessage());
  }

  @TestingOnly
  static List<ServiceConnectionSSLMessage> createTestInstances() {
    return Collections.singletonList(new ServiceConnectionSSLMessage(
        "test",
        new SSLException("dummy")));
  }
}
