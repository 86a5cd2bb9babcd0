/*
 * Hosts a gRPC service on a loopback socket that needs TLS with client certificates, and keeps it
 * running until a stop condition holds. The constructor binds port 0 and wraps the service with an
 * MDC-copying interceptor and a caller-supplied one. Calls must come in a set order: `start`, then
 * `attachMonitor`, then `runUntilShutdown`. `attachMonitor` sends the real port to the analyzer
 * client and stores it. `runUntilShutdown` hands that stored client to a `MonitorThread` that
 * pings it every second. Each second it checks parent liveness, the watchdog and the subclass's
 * `isMonitorAlive`, then shuts the server down.
 */
package com.zalviren.cover.service.server;

import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.verify.ServerCertificates;
import com.zalviren.cover.sandbox.verify.TrustCertificate;
import com.zalviren.cover.service.client.AnalyzerClient;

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

public abstract class GrpcServerHost<ServiceInstance extends BindableService> implements ManagedServer {
    private static final Logger logger = LogSupport.getLogger(GrpcServerHost.class);
    private static final Marker logMarker = LogSupport.getVerboseMarker();
    private final Server server;
    private final InetAddress loopbackAddress;
    protected final ServiceInstance service;
    /**
     * Stays null until `attachMonitor`; `MonitorThread`'s constructor asserts it is non-null, so
     * `runUntilShutdown` must come after `attachMonitor`.
     */
    private AnalyzerClient monitoringClient = null;

    /**
     * A ServerInterceptor that adds contextMap to every {@link ServerCall}.
     * <p>
     * This is used to pass along the threads MDC to any logging done by the {@link Server}.
     */
    final class MdcContextInterceptor implements ServerInterceptor {
        /**
         * Null when the constructing thread had no MDC entries, in which case calls keep whatever
         * MDC their thread already has.
         */
        private final Map<String, String> contextMap;

        public MdcContextInterceptor(Map<String, String> contextMap) {
            this.contextMap = contextMap;
        }

        /**
         * gRPC can run calls on executor threads that lack the constructing thread's MDC. Setting
         * the copied map here replaces that thread's MDC so the server's log lines carry the same
         * context.
         */
        @Override
        public final <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
            // for each gRPC ServerCall set the MDC contextMap on this new thread.
            if (this.contextMap != null)
                MDC.setContextMap(contextMap);
            return next.startCall(call, headers);
        }
    }

    /**
     * Get the port number this server is listening on.
     *
     * @return The port number.
     */
    @Override
    public final int getPort() {
        // The server binds port 0, so the real port is known only after start().
        return server.getPort();
    }

    /**
     * Each pass of the shutdown loop sleeps this long, so a stop condition is noticed up to about
     * one second late.
     */
    private static final Duration pollInterval = Duration.ofSeconds(1);

    @Override
    @SneakyThrows
    public final void runUntilShutdown() {
        MonitorThread monitorThread = new MonitorThread(monitoringClient);
        monitorThread.start();

        WatchdogTimer.stop();
        // The order of checks decides the log reason: parent death wins over watchdog expiry,
        // which wins over the `isMonitorAlive` check. The first check that holds ends the loop.
        while (true) {
            // The flag starts true, so the loop cannot stop before the first ping. It turns false
            // when a ping fails or the monitor thread exits.
            if (!monitorThread.isMonitoringAlive()) {
                logger.info(logMarker, "Parent process has died, shutting down");
                break;
            }
            if (WatchdogTimer.isExpired()) {
                logger.info(logMarker, "Service shutdown due to watchdog timeout");
                Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
                String nl = System.lineSeparator();
                StringBuilder sb = new StringBuilder();

                sb.append(nl).append("== begin thread dump ==").append(nl).append(nl);
                sb.append(threadMap.size()).append(" threads");
                // Caps output size; e.g. 250 threads are reported as "250 threads, dumping max
                // 200".
                if (threadMap.size() > 200) {
                    sb.append(", dumping max 200");
                }
                sb.append(nl).append(nl);

                int num = 0;
                for (Thread t : threadMap.keySet()) {
                    long id = t.getId();
                    String name = t.getName();
                    sb.append("Thread ").append(id).append(" '").append(name).append("':").append(nl);
                    for (StackTraceElement trace : threadMap.get(t)) {
                        sb.append("  ").append(trace).append(nl);
                    }
                    // The count is checked after the thread is written. With 250 threads, 200 are
                    // dumped followed by "50 more threads...". With exactly 200, "0 more
                    // threads..." is written.
                    if (++num >= 200) {
                        sb.append(threadMap.size() - num).append(" more threads...").append(nl);
                        break;
                    }
                }
                sb.append("== end thread dump ==").append(nl);
                // The whole dump goes out as one log message so its lines are not split up by
                // other output.
                logger.info(logMarker, "{}", sb);
                break;
            }

            if (isMonitorAlive()) {
                logger.info(logMarker, "Service shutdown due to idle timeout");
                break;
            }

            // `@SneakyThrows` lets an `InterruptedException` from this sleep escape without being
            // declared.
            Thread.sleep(pollInterval.toMillis());
        }
        // Interrupting ends the ping loop, but the thread is not joined, so it may still be inside
        // a ping when the server shuts down.
        monitorThread.interrupt();
        // First shuts down gracefully and waits up to one second. `shutdownNow` then runs either
        // way, cancelling any calls still open.
        if (server != null && !server.isShutdown()) {
            server.shutdown();
            try {
                server.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                /*
                 * shutdownNow() below stops a server that did not terminate in time
                 */
            }
            server.shutdownNow();
        }
    }

    public abstract boolean isMonitorAlive();

    // pings the monitoring client until interrupted and records whether it still answers
    class MonitorThread extends Thread {
        private final Logger log = LogSupport.getLogger(MonitorThread.class);
        private final Duration pollInterval = Duration.ofSeconds(1);
        private final Duration timeout = Duration.ofSeconds(10);
        /**
         * Written by the ping thread and read by the host loop, hence atomic.
         */
        private final AtomicBoolean alive = new AtomicBoolean(true);
        private final AnalyzerClient client;
        private final Map<String, String> contextMap;

        MonitorThread(AnalyzerClient monitoringClient) {
            assert (monitoringClient != null) : "RemoteServiceMonitoringClient must not be null";
            this.client = monitoringClient;
            // The constructor runs on the caller's thread, so the MDC copy is taken there and
            // applied inside `run`.
            this.contextMap = MDC.getCopyOfContextMap();
        }

        @Override
        public void run() {
            if (this.contextMap != null) {
                MDC.setContextMap(contextMap);
            }

            // loop forever until interrupt is called
            while (!Thread.interrupted()) {
                // `tryPing` may take up to the 10-second timeout, so one pass can take about 11
                // seconds. The host sees a failed ping only after it returns.
                alive.set(client.tryPing(timeout));
                try {
                    Thread.sleep(pollInterval.toMillis());
                } catch (InterruptedException e) {
                    // restore the interrupt flag so the loop exits
                    Thread.currentThread().interrupt();
                }
            }

            log.info(logMarker, "Client monitoring thread interrupted and shutting down.");
            // Marks the parent dead after the loop ends, so a later `isMonitoringAlive` reports
            // false.
            alive.set(false);
        }

        public final boolean isMonitoringAlive() {
            return this.alive.get();
        }
    }

    @SneakyThrows
    protected GrpcServerHost(ServiceInstance service, ServerInterceptor extraInterceptor) {
        this.service = service;
        loopbackAddress = InetAddress.getLoopbackAddress();

        Map<String, String> contextMap = MDC.getCopyOfContextMap();

        // Port 0 asks the OS for a free ephemeral port on the loopback address.
        // `ServerInterceptors.intercept` runs the last listed interceptor first, so
        // `extraInterceptor` sees each call before the MDC is set.
        server = NettyServerBuilder.forAddress(new InetSocketAddress(loopbackAddress, 0))
                .sslContext(GrpcSslContexts
                        .forServer(ServerCertificates.getCertificateChain(), ServerCertificates.getPrivateKey())
                        .trustManager(TrustCertificate.getCertificate()).clientAuth(ClientAuth.REQUIRE)
                        .build())
                .addService(ServerInterceptors.intercept(service,
                        new MdcContextInterceptor(contextMap), extraInterceptor))
                .build();
    }

    @Override
    @SneakyThrows
    public final void start() {
        // Binding happens here, and a bind failure is rethrown unchecked through `@SneakyThrows`.
        server.start();
        logger.info(logMarker, "Server started, listening on {}:{}", loopbackAddress, server.getPort());
    }

    @Override
    public final void attachMonitor(AnalyzerClient client) {
        // The port is sent before the client is stored, so if `sendPort` throws,
        // `monitoringClient` stays null.
        client.sendPort(this.getPort());
        monitoringClient = client;
    }
}
