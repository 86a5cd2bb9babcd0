/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring.model.exceptions.infrastructure;

import com.licensespring.model.exceptions.LicenseSpringException;

/** The licence server could not be reached. */
public class ConnectionException extends LicenseSpringException {
  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
