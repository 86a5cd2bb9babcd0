package com.zalviren.cover.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.cover.service.analyzer.TestabilityLookup;
import com.zalviren.cover.service.analyzer.bridge.AnalyzerClient;
import com.zalviren.cover.service.analyzer.bridge.proto.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.errors.EmptyMessage;
import com.zalviren.cover.service.analyzer.errors.ErrorReport;
import com.zalviren.cover.service.client.AnalyzerServer;
import com.zalviren.cover.service.remote.client.PortClientConfig;
import com.zalviren.cover.service.server.GrpcServerHost;
import com.zalviren.cover.service.server.ManagedServiceClient;
import com.zalviren.cover.service.server.ServerLauncher;
import com.zalviren.cover.service.server.ServiceArguments;
import io.grpc.ManagedChannel;
import io.grpc.ServerInterceptor;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.StreamObserver;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The start-up handshake between the plug-in and a service, in one process: the service side
 * ({@link ServerLauncher}) reaches the plug-in's monitoring server, starts its gRPC host ({@link
 * GrpcServerHost}, mutual TLS on the loopback interface) and reports the host's port. Only a client
 * with the plug-in's keys ({@link ManagedServiceClient}) gets in, and its close request ends the
 * service normally; without the monitor the service does not start. The hosted analyzer only
 * answers ping and closeAll.
 */
@Timeout(120)
class ServiceHandshakeTest {
  private final TestabilityLookup lookup = new TestabilityLookup() {
    @Override
    public Optional<TestabilityMessage> findTestabilityMessage(Member method) {
      return Optional.empty();
    }

    @Override
    public Set<Member> findMethods(String className) {
      return Collections.emptySet();
    }
  };

  private final AtomicBoolean closed = new AtomicBoolean();
  private final AnalyzerServer monitor = new AnalyzerServer(lookup);

  private final class Analyzer extends AnalyzerServiceGrpc.AnalyzerServiceImplBase {
    @Override
    public void ping(StreamObserver<EmptyMessage> observer) {
      observer.onNext(EmptyMessage.getDefaultInstance());
      observer.onCompleted();
    }

    @Override
    public void closeAll(StreamObserver<ErrorReport> observer) {
      closed.set(true);
      observer.onNext(ErrorReport.getDefaultInstance());
      observer.onCompleted();
    }
  }

  private final class Host extends GrpcServerHost<Analyzer> {
    Host() {
      super(new Analyzer(), new ServerInterceptor() {
        @Override
        public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(
            io.grpc.ServerCall<Q, R> call, io.grpc.Metadata headers, io.grpc.ServerCallHandler<Q, R> next) {
          return next.startCall(call, headers);
        }
      });
    }

    /** The service is done once the plug-in asked it to close. */
    @Override
    public boolean isMonitorAlive() {
      return closed.get();
    }
  }

  private final class Launcher extends ServerLauncher<Host> {
    @Override
    protected Host createServer(ServiceArguments args, com.zalviren.cover.service.client.AnalyzerClient client) {
      return new Host();
    }

    @Override
    protected String getServiceName() {
      return "analyzer";
    }
  }

  @AfterEach
  void stop() {
    monitor.shutdown();
  }

  private CompletableFuture<Integer> startService() {
    String[] args = {"--monitoring-service-port", Integer.toString(monitor.getPort()), "--service-lifespan", "60"};
    return CompletableFuture.supplyAsync(() -> new Launcher().runServer(args, new ServiceArguments()));
  }

  private int awaitReportedPort() throws InterruptedException {
    for (int i = 0; i < 200 && monitor.getRequestedPort() == 0; i++) {
      Thread.sleep(50);
    }
    return monitor.getRequestedPort();
  }

  @Test
  void onlyThePluginsClientGetsInAndClosesTheService() throws Exception {
    CompletableFuture<Integer> service = startService();
    int port = awaitReportedPort();
    assertTrue(port > 0);

    ManagedChannel plain = NettyChannelBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).usePlaintext().build();
    try {
      assertFalse(new AnalyzerClient(plain).isReady());
    } finally {
      plain.shutdownNow();
    }
    ManagedServiceClient<AnalyzerService> handle =
        new ManagedServiceClient<>(new PortClientConfig(port), AnalyzerClient::new);
    try {
      AnalyzerService client = handle.getClient();
      assertTrue(client.isReady());
      client.closeService();
      assertEquals(0, service.get(20, TimeUnit.SECONDS));
    } finally {
      handle.release();
    }
  }

  @Test
  void serviceEndsWhenThePluginMonitorIsUnreachable() throws Exception {
    int port = monitor.getPort();
    monitor.shutdown();
    String[] args = {"--monitoring-service-port", Integer.toString(port), "--service-lifespan", "60", "--debug-log"};
    assertEquals(0xDF, new Launcher().runServer(args, new ServiceArguments()));
    // The plug-in's --debug-log puts the service's log at debug level.
    assertEquals(LogLevel.DEBUG, LogSupport.getCurrentLevel());
  }
}
