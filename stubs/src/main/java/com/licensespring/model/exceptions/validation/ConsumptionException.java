/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring.model.exceptions.validation;

import com.licensespring.model.exceptions.LicenseSpringException;

/** A feature has no consumption left. */
public class ConsumptionException extends LicenseSpringException {
  public ConsumptionException(String message) {
    super(message);
  }
}
