package com.zalviren.cover.sandbox.verify;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.FileNotFoundException;

/**
 * The certificate authority that signed the certificates of the services and of the plug-in: each
 * side of a service connection trusts only certificates it signed.
 */
public final class TrustCertificate {
  private TrustCertificate() {}

  /**
   * Opens the authority's certificate; the caller closes the stream.
   *
   * @return the PEM certificate.
   */
  public static InputStream getCertificate() {
    return open(TrustCertificate.class, "ca.pem");
  }

  /**
   * Opens a resource next to the given class.
   *
   * @param owner the class the resource lies beside.
   * @param name the resource name.
   * @return the open stream.
   * @throws UncheckedIOException when the resource is missing.
   */
  public static InputStream open(Class<?> owner, String name) {
    InputStream stream = owner.getResourceAsStream(name);
    if (stream == null) {
      throw new UncheckedIOException(new FileNotFoundException(owner.getPackage().getName() + "/" + name));
    }
    return stream;
  }
}
