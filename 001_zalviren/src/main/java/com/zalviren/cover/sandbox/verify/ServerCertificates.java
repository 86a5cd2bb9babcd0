package com.zalviren.cover.sandbox.verify;

import java.io.InputStream;

/**
 * The key pair a service's gRPC server presents to its clients on the loopback interface: a
 * certificate for localhost signed by the service certificate authority ({@link TrustCertificate})
 * and its private key, both PEM resources next to this class.
 */
public final class ServerCertificates {
  private ServerCertificates() {}

  /**
   * Opens the server's certificate chain; the caller closes the stream.
   *
   * @return the PEM certificate chain.
   */
  public static InputStream getCertificateChain() {
    return TrustCertificate.open(ServerCertificates.class, "server.pem");
  }

  /**
   * Opens the server's private key (PKCS#8); the caller closes the stream.
   *
   * @return the PEM private key.
   */
  public static InputStream getPrivateKey() {
    return TrustCertificate.open(ServerCertificates.class, "server-key.pem");
  }
}
