/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring.model.exceptions;

import com.licensespring.model.ErrorResponse;

/** The licence server refused a request; its error response says why. */
public class LicenseSpringServerException extends LicenseSpringException {
  private final ErrorResponse serverError;

  public LicenseSpringServerException(ErrorResponse serverError) {
    super(serverError == null ? "licence server error" : serverError.getCode() + ": " + serverError.getMessage());
    this.serverError = serverError;
  }

  public ErrorResponse getServerError() {
    return serverError;
  }
}
