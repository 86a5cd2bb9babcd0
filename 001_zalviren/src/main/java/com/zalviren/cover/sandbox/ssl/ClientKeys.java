package com.zalviren.cover.sandbox.ssl;

import com.zalviren.cover.sandbox.verify.TrustCertificate;

import java.io.InputStream;

/**
 * The key pair the plug-in presents to the services it connects to: a client certificate signed
 * by the service certificate authority ({@link TrustCertificate}) and its private key, both PEM
 * resources next to this class.
 */
public final class ClientKeys {
  private ClientKeys() {}

  /**
   * Opens the client's certificate chain; the caller closes the stream.
   *
   * @return the PEM certificate chain.
   */
  public static InputStream certificateChain() {
    return TrustCertificate.open(ClientKeys.class, "client.pem");
  }

  /**
   * Opens the client's private key (PKCS#8); the caller closes the stream.
   *
   * @return the PEM private key.
   */
  public static InputStream privateKey() {
    return TrustCertificate.open(ClientKeys.class, "client-key.pem");
  }
}
