package com.zalviren.cover.service.remote.client;

import com.zalviren.cover.service.ClientConfig;

/** The client configuration of a service that reported the port it listens on. */
public final class PortClientConfig implements ClientConfig {
  private final int port;

  /**
   * @param port the port the service reported.
   */
  public PortClientConfig(int port) {
    this.port = port;
  }

  @Override
  public int getPort() {
    return port;
  }
}
