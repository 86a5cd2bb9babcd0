package com.zalviren.cover.service;

import com.zalviren.cover.service.analyzer.TestabilityLookup;

/**
 * Starts a service on demand and hands out its client; closing it stops the service.
 *
 * @param <Client> the type of the service's client.
 */
public interface Launcher<Client> extends AutoCloseable {
  /**
   * Starts the service unless it already runs, and returns its client.
   *
   * @param testabilityLookup answers the service's look-ups into the plug-in.
   * @return the client of the running service.
   */
  Client acquireClient(TestabilityLookup testabilityLookup);

  /** Stops the service, if one runs. */
  @Override
  void close();
}
