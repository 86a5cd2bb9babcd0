package com.zalviren.cover.service.client;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.service.analyzer.TestabilityLookup;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Class for the gRPC server that
 * runs the {@link AnalyzerServiceImpl}
 * in the main application
 */
public class AnalyzerServer {
    private static final Logger logger = LogConfig.getLoggerFor(AnalyzerServer.class);

    private final InetSocketAddress address;
    private final Server server;
    private final AnalyzerServiceImpl service;

    /**
     * Creates and starts a gRPC server implementing the
     * {@link AnalyzerServiceImpl}
     * @param analyzer Instance of the underlying
     *                 implementation for the testability lookup
     */
    public AnalyzerServer(TestabilityLookup analyzer) {
        // Port 0 makes the OS choose. This field keeps 0, so getPort asks the server for the real
        // port.
        address = new InetSocketAddress(InetAddress.getLoopbackAddress(),0);
        service = new AnalyzerServiceImpl(analyzer);
        server = NettyServerBuilder.forAddress(address)
                .addService(service).build();
        try {
            server.start();
            server.getPort();
        } catch (IOException ex) {
            logger.error("Failed to start the analyzer gRPC server", ex);
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Returns the port reported to the service by the server process
     * @return The reported port, 0 if none was reported
     */
    public final int getRequestedPort() {
        // This is the port the child service reported via sendPort, not the port of this server,
        // which getPort returns.
        return service.getPort();
    }

    /**
     * Returns the actual port assigned to the gRPC server
     * @return The allocated port
     */
    public final int getPort() {
        return server.getPort();
    }

    /**
     * Returns the network address the server actually bound to
     * @return the loopback address
     */
    public final InetAddress getAddress() {
        // Loopback only; the port held in address stays 0.
        return address.getAddress();
    }

    /**
     * Shuts the server down
     */
    public final void shutdown() {
        // Waits up to 5 s for calls to finish; shutdownNow runs only if that wait is interrupted.
        if (server != null && !server.isShutdown()) {
            server.shutdown();
            try {
                server.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                server.shutdownNow();
            }
        }
    }
}
