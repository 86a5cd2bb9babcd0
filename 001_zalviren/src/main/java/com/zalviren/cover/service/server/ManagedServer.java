package com.zalviren.cover.service.server;

import com.zalviren.cover.service.client.AnalyzerClient;

/**
 * ServerLauncher calls start(), then attachMonitor(), then runUntilShutdown(); the port exists
 * only after start().
 */
public interface ManagedServer {
    /**
     * Returns the port number this server is listening on.
     *
     * @return The port number.
     */
    int getPort();

    /**
     * Starts the server.
     */
    void start();

    /**
     * Runs the server until some condition is used to  gracefully shut down the server.
     */
    void runUntilShutdown();

    /**
     * Sends the port the server is listening on to the monitoring client and keeps the client for liveness checks.
     *
     * @param client The monitoring client.
     */
    void attachMonitor(AnalyzerClient client);
}
