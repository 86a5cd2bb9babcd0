package com.zalviren.cover.service;

import com.zalviren.cover.service.analyzer.TestabilityLookup;

/**
 * A service the plug-in starts on demand and hands out the client of; shutting it down (or
 * closing it) stops the service.
 *
 * @param <Client> the type of the service's client.
 */
public interface Launcher<Client> extends ManagedService<Client> {
  /**
   * Starts the service unless it already runs, and returns its client.
   *
   * @param testabilityLookup answers the service's look-ups into the plug-in.
   * @return the client of the running service.
   */
  Client acquireClient(TestabilityLookup testabilityLookup);
}
