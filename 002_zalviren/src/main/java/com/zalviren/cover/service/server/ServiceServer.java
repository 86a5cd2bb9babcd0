package com.zalviren.cover.service.server;

import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.sandbox.ssl.CertificateAuthority;
import com.zalviren.cover.sandbox.ssl.ServerKeys;
import com.zalviren.cover.service.client.MonitoringClient;

import io.grpc.BindableService;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Base class for implementing gRPC servers that will be launched from the parent process.
 * All requests and results are transmitted over a gRPC protobuf channel.
 */
public abstract class ServiceServer<ServiceInstance extends BindableService> implements ServerControl {
    private static final Logger logger = LogConfig.getLoggerFor(ServiceServer.class);
    private static final Marker marker = LogConfig.verboseMarker();

    private final Server server;
    private final InetAddress address;
    protected final ServiceInstance service;

    /**
     * The MonitoringClient is used by the server to report its port back to the parent.
     */
    private MonitoringClient monitoringClient = null;

    @SneakyThrows
    protected ServiceServer(ServiceInstance service, ServerInterceptor interceptor) {
        this.service = service;
        // Loopback with port 0 lets the OS pick a free port; the real port exists only after the
        // server has started.
        address = InetAddress.getLoopbackAddress();
        // Captured on the constructing thread because gRPC runs calls on its own threads, where
        // this MDC would be absent. It is null if no context was set.
        Map<String, String> contextMap = MDC.getCopyOfContextMap();
        // Mutual TLS: ClientAuth.REQUIRE refuses any client without a certificate chaining to the
        // CertificateAuthority certificate. ServerInterceptors.intercept runs the last interceptor
        // in the list first, so the supplied interceptor sees each call before the MDC is
        // restored.
        server = NettyServerBuilder.forAddress(new InetSocketAddress(address,0))
                .sslContext(GrpcSslContexts.forServer(
                        ServerKeys.certificateChain(),
                        ServerKeys.privateKey())
                        .trustManager(CertificateAuthority.certificate())
                        .clientAuth(ClientAuth.REQUIRE)
                        .build())
                .addService(ServerInterceptors.intercept(this.service, new MdcInterceptor(contextMap), interceptor))
                .build();
    }

    final class MdcInterceptor implements ServerInterceptor {

        private final Map<String, String> contextMap;

        public MdcInterceptor(Map<String, String> contextMap) {
            this.contextMap = contextMap;
        }

        @Override
        public final <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
                ServerCall<ReqT,RespT> call, Metadata metadata, ServerCallHandler<ReqT,RespT> handler) {
            // setContextMap replaces the thread's whole MDC; a null capture leaves the thread's
            // MDC as it is.
            if (contextMap != null) MDC.setContextMap(contextMap);
            return handler.startCall(call, metadata);
        }
    }

    /**
     * Get the port on which the server is listening for requests.
     * This port is reported to the parent through the monitoring client.
     * 
     * @return the port on which the service is listening.
     */
    @Override
    public final int getPort() {
       return server.getPort(); 
    }
    
    private static final Duration pollInterval = Duration.ofSeconds(1);

    /**
     * Runs until the parent process has died, the watchdog has expired or the service is idle,
     * then shuts the server down.
     */
    @SneakyThrows
    @Override
    public final void runUntilShutdown() {
        // setMonitoringClient must have been called first, because the monitor pings the parent
        // through that client.
        MonitorThread monitor = new MonitorThread(monitoringClient);
        monitor.start();

        Watchdog.cancel();

        // Polls once a second. The checks run in priority order: dead parent, then watchdog
        // expiry, then idleness, and only the first match is logged.
        while (true) {
            boolean shouldStop = false;
            if (!monitor.isClientAlive()) {
                logger.info(marker, "Parent process has died, shutting down");
                shouldStop = true;
            } else if (Watchdog.isExpired()) {
                logger.info(marker, "Service shutdown due to watchdog timeout");
                shouldStop = true;
                // At most 200 threads are dumped. With 250 threads the header reads "250 threads,
                // dumping max 200" and the dump ends with "50 more threads...".
                Map<Thread,StackTraceElement[]> traces = Thread.getAllStackTraces();
                final String nl = System.lineSeparator();
                final int maxThreads = 200;
                StringBuilder sb = new StringBuilder();
                sb.append(nl).append("== begin thread dump ==").append(nl).append(nl);
                sb.append(traces.size()).append(" threads");
                if (maxThreads < traces.size()) {
                    sb.append(", dumping max ").append(maxThreads);
                }
                sb.append(nl).append(nl);
                int i = 0;
                for (Thread thread : traces.keySet()) {
                    long id = thread.getId();
                    String name = thread.getName();
                    sb.append("Thread ").append(id).append(" '").append(name).append("':").append(nl);
                    for (StackTraceElement element : traces.get(thread)) {
                        sb.append("  ").append(element).append(nl);
                    }
                    if (maxThreads <= ++i) {
                        sb.append(traces.size() - i).append(" more threads...").append(nl);
                        break;
                    }
                }
                sb.append("== end thread dump ==").append(nl);
                logger.info(marker, "{}", sb);
            } else if (isIdle()) {
                logger.info(marker, "Service shutdown due to idle timeout");
                shouldStop = true;
            }

            if (shouldStop) break;

            Thread.sleep(pollInterval.toMillis());
        }

        // Lets in-flight calls finish for up to one second, then cancels whatever is still
        // running.
        if (server != null && !server.isShutdown()) {
            server.shutdown();
            try {
                server.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                //it is okay to ignore this exception
            }
            server.shutdownNow();
        }
    }

    /**
     * Call this to determine whether you should shut down your service.
     * You can use internal counters to determine when you are in an "idle" state, and
     * return true to cause an "Idle timeout".
     * @return Whether the server instance is idle and thus can be shut down
     */
    public abstract boolean isIdle();

    // Inner class to proactively check if client is still alive and shut down the server if not.
    class MonitorThread extends Thread {
        private final Logger logger = LogConfig.getLoggerFor(MonitorThread.class);
        private final Duration pollInterval = Duration.ofSeconds(1);
        /**
         * One cycle can last the 10 s ping timeout plus the 1 s sleep, so about 11 s.
         */
        private final Duration timeout = Duration.ofSeconds(10);
        /**
         * Starts true so the main loop does not stop before the first ping has completed.
         */
        private final AtomicBoolean alive = new AtomicBoolean(true);
        private final MonitoringClient client;
        private final Map<String, String> contextMap;

        MonitorThread(MonitoringClient client) {
            assert client != null : "RemoteServiceMonitoringClient must not be null";
            this.client = client;
            contextMap = MDC.getCopyOfContextMap();
        }

        @Override
        public void run() {
            if (contextMap != null) MDC.setContextMap(contextMap);
            // Thread.interrupted clears the flag it reads, so the catch below must restore it for
            // an interrupted sleep to end this loop.
            while (!Thread.interrupted()) {
                // Only the latest ping counts: a single failed or slow ping makes the main loop
                // shut the server down.
                alive.set(client.ping(timeout));
                try {
                    Thread.sleep(pollInterval.toMillis());
                } catch (InterruptedException e) {
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                }
            }
            logger.info(marker, "Client monitoring thread interrupted and shutting down.");
            alive.set(false);
        }

        public final boolean isClientAlive() {
            return alive.get();
        }
    }
    
    /**
     * Starts the server.
     */
    @SneakyThrows
    @Override
    public final void startServer() {
        server.start();
        logger.info(marker, "Server started, listening on {}:{}", address, server.getPort());
    }

    /**
     * reports the service port back to the parent, for client connection
     * and registers a server with the parent for "is it alive" checks.
     * @param monitoringClient Client for reporting to parent monitor.
     */
    @Override
    public final void setMonitoringClient(MonitoringClient monitoringClient) {
        // sendPort logs and swallows failures, so the client is stored even if the parent never
        // got the port.
        monitoringClient.sendPort(server.getPort());
        this.monitoringClient = monitoringClient;
    }
}
