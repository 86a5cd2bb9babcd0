/*
 * Reports a certificate failure while connecting to a named dependent service and records the
 * CertificateException as its cause. It implements NonSerializableException, and its constructor
 * carries no JSON property annotations.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;

import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;

/**
 * A certificate related error occurred while trying to connect to a dependent service.
 */
public class ServiceConnectionCertificateMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;

  public ServiceConnectionCertificateMessage(String service, CertificateException cause) {
    this.initCause(cause);
    this.service = service;
  }

  @Override
  public String getMessage() {
    // The text joins the service name with whatever getCauseMessage returns, so service "test"
    // gives "Failed to connect to test: Certificate error - " followed by that text.
    return String.format("Failed to connect to %s: Certificate error - %s", service, getCauseMessage());
  }

  static List<ServiceConnectionCertificateMessage> createTestInstances() {
    return Collections.singletonList(
        new ServiceConnectionCertificateMessage("test", new CertificateException("dummy")));
  }
}
