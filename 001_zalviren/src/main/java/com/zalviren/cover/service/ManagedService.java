package com.zalviren.cover.service;

/**
 * An interface for all services able to be managed by the service client.
 *
 * @param <Client> The type of client that is used to connect to the service.
 */
public interface ManagedService<Client> extends AutoCloseable {
    /**
     * shut the service down.
     */
    void shutdown();

    /**
     * default implementation invokes {@code ManagedService#shutdown()} in order to implement the
     * {@link AutoCloseable} interface.
     */
    @Override
    default void close() {
        // try-with-resources therefore runs shutdown(); calling close() after shutdown() runs it a
        // second time.
        shutdown();
    }
}
