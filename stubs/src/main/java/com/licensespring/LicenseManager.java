/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring;

import com.licensespring.model.ErrorResponse;
import com.licensespring.model.exceptions.LicenseSpringException;
import com.licensespring.model.exceptions.LicenseSpringServerException;

import java.nio.file.Path;

/**
 * The client's entry point, one per process. It talks to the licence server the configuration
 * names; the stand-in server knows no licence key, so it refuses every activation and every check
 * with its "license_not_found" error response.
 */
public final class LicenseManager {
  private static LicenseManager instance;

  private LicenseSpringConfiguration configuration;

  private LicenseManager() {}

  public static synchronized LicenseManager getInstance() {
    if (instance == null) {
      instance = new LicenseManager();
    }
    return instance;
  }

  public synchronized void initialize(LicenseSpringConfiguration configuration) {
    this.configuration = configuration;
  }

  /** The licence held on this machine: none, since the server never issued one. */
  public License getCurrent() {
    return null;
  }

  /** Activates the key on this machine; the server refuses. */
  public License activateLicense(String licenseKey, String hardwareId) {
    return refuse();
  }

  /** Checks the licence with the server and answers its new state; the server refuses. */
  public License checkLicense(License license) {
    return refuse();
  }

  /**
   * Reads an offline licence from the activation file the vendor issued; the stand-in issued none,
   * so the file cannot be verified.
   */
  public License loadOfflineLicense(Path activationFile) {
    if (configuration == null) {
      throw new LicenseSpringException("LicenseManager is not initialized");
    }
    throw new LicenseSpringException("Could not verify license " + activationFile);
  }

  private License refuse() {
    if (configuration == null) {
      throw new LicenseSpringException("LicenseManager is not initialized");
    }
    throw new LicenseSpringServerException(
        new ErrorResponse("license_not_found", "License not found on " + configuration.getServerUrl()));
  }
}
