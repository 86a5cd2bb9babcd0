/*
 * Stand-in for the LicenseSpring licence client (a licence server; the client is not served by a
 * registry): written from the calls of 002's cover.licensing, only the members they use. It
 * always refuses: no licence is ever issued, every activation and check ends in the server's
 * error response.
 */
package com.licensespring;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A licence the server issued, with the consumptions counted on this machine and not yet sent.
 * The stand-in server issues none, so no instance is ever made by the client.
 */
public final class License {
  /** Guards the local counters while they are sent. */
  private final Object LOCK = new Object();
  private Integer localConsumptions = 0;
  private Map<String, Integer> localFeatureConsumptions = new LinkedHashMap<>();

  private final LicenseData data;
  private final Identity identity;
  private final Service service;
  private final Repository repository;
  private final int maxActivations;
  private final int timesActivated;

  License(LicenseData data, Identity identity, Service service, Repository repository,
          int maxActivations, int timesActivated) {
    this.data = data;
    this.identity = identity;
    this.service = service;
    this.repository = repository;
    this.maxActivations = maxActivations;
    this.timesActivated = timesActivated;
  }

  public LicenseData getData() {
    return data;
  }

  public int getMaxActivations() {
    return maxActivations;
  }

  public int getTimesActivated() {
    return timesActivated;
  }

  public Map<String, Integer> getLocalFeatureConsumptions() {
    return localFeatureConsumptions;
  }

  /** Counts consumptions of a feature locally; a negative amount gives units back. */
  public void increaseFeatureConsumption(String featureCode, int amount) {
    synchronized (LOCK) {
      localFeatureConsumptions.merge(featureCode, amount, Integer::sum);
    }
  }

  public Service getService() {
    return service;
  }

  public Identity getIdentity() {
    return identity;
  }

  public Repository getRepository() {
    return repository;
  }

  /** Who holds the licence: its key and the machine it is activated on. */
  public interface Identity {
    String getLicenseKey();

    String getHardwareId();
  }

  /** The server's consumption calls. */
  public interface Service {
    void addConsumption(Identity identity, int amount);

    void addFeatureConsumption(Identity identity, String featureCode, int amount);
  }

  /** Where the client keeps its copy of the licence. */
  public interface Repository {
    void save(License license);
  }
}
