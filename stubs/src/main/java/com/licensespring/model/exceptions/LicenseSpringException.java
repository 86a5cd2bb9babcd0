/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring.model.exceptions;

/** Any failure of the licence client. */
public class LicenseSpringException extends RuntimeException {
  public LicenseSpringException(String message) {
    super(message);
  }

  public LicenseSpringException(String message, Throwable cause) {
    super(message, cause);
  }
}
