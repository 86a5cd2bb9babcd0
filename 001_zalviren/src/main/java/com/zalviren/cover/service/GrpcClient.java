package com.zalviren.cover.service;

/**
 * A client stub that talks to a service over a gRPC channel; the plug-in's managed service client
 * builds such stubs over its channel.
 */
public interface GrpcClient {
  /**
   * Checks that the service answers.
   *
   * @return whether the service answered in time.
   */
  boolean ping();
}
