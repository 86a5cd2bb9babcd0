/*
 * Reports a certificate failure while connecting to a named service; the constructor takes only a
 * CertificateException as cause and carries no JSON property names, and getMessage combines the
 * service name with getCauseMessage() in one line.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;

import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;

/**
 * Could not connect to the service due to a certificate error.
 */
public class ServiceConnectionCertificateMessage extends EnvironmentMessage
    implements NonSerializableException {

  public final String service;

  public ServiceConnectionCertificateMessage(String service, CertificateException cause) {
    initCause(cause);
    this.service = service;
  }

  @Override
  public String getMessage() {
    // For service "test" the text starts "Failed to connect to test: Certificate error - "
    // followed by the cause text.
    return String.format(
        "Failed to connect to %s: Certificate error - %s",
        service, getCauseMessage());
  }

  @TestingOnly
  static List<ServiceConnectionCertificateMessage> createTestInstances() {
    return Collections.singletonList(new ServiceConnectionCertificateMessage(
        "test",
        new CertificateException("dummy")));
  }
}
