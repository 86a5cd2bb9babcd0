package com.zalviren.cover.service;

/**
 * Holds the connection to a launched service and gives out its client.
 *
 * @param <Client> the type of the client.
 */
public interface ClientHandle<Client> {
  /**
   * The client of the service over this connection.
   *
   * @return the client.
   */
  Client getClient();

  /** Releases the connection. */
  void release();
}
