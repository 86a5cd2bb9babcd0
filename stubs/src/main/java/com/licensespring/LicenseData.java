/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring;

import com.licensespring.model.LicenseFeature;
import com.licensespring.model.LicenseType;

import java.time.ZonedDateTime;
import java.util.List;

/** What the server says about a licence: its type, validity and product features. */
public final class LicenseData {
  private final LicenseType licenseType;
  private final ZonedDateTime validityPeriod;
  private final List<LicenseFeature> productFeatures;

  LicenseData(LicenseType licenseType, ZonedDateTime validityPeriod,
              List<LicenseFeature> productFeatures) {
    this.licenseType = licenseType;
    this.validityPeriod = validityPeriod;
    this.productFeatures = productFeatures;
  }

  public LicenseType getLicenseType() {
    return licenseType;
  }

  /** End of validity, or null when the licence does not expire. */
  public ZonedDateTime getValidityPeriod() {
    return validityPeriod;
  }

  public List<LicenseFeature> getProductFeatures() {
    return productFeatures;
  }
}
