/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring.model;


/** A feature of a licensed product, with its consumption budget when it is counted. */
public final class LicenseFeature {
  private final String code;
  private final Integer maxConsumption;
  private final int totalConsumptions;

  public LicenseFeature(String code, Integer maxConsumption, int totalConsumptions) {
    this.code = code;
    this.maxConsumption = maxConsumption;
    this.totalConsumptions = totalConsumptions;
  }

  public String getCode() {
    return code;
  }

  public Integer getMaxConsumption() {
    return maxConsumption;
  }

  public int getTotalConsumptions() {
    return totalConsumptions;
  }
}
