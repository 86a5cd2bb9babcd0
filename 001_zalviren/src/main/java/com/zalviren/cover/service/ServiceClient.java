package com.zalviren.cover.service;

/**
 * The client of a launched service, as the plug-in's service launcher hands it out: it can tell
 * whether the service is ready and ask it to shut down.
 */
public interface ServiceClient extends GrpcClient {
  /**
   * Whether the service answers requests.
   *
   * @return true once the service is ready.
   */
  boolean isReady();

  /** Asks the service to shut down. */
  void closeService();

  /** A service answers a ping when it is ready. */
  @Override
  default boolean ping() {
    return isReady();
  }
}
