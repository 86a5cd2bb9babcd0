package com.zalviren.cover.service;

/** Where a client finds the service it connects to. */
public interface ClientConfig {
  /**
   * The port the service listens on, on the loopback interface.
   *
   * @return the port.
   */
  int getPort();
}
