package com.zalviren.cover.service;

/**
 * A client stub that talks to a service over a gRPC channel. {@link
 * com.zalviren.cover.service.server.ManagedServiceClient} builds such stubs over its channel.
 */
public interface GrpcClient {
  /**
   * Checks that the service answers.
   *
   * @return whether the service answered in time.
   */
  boolean ping();
}
