package com.zalviren.cover.service.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.AnalysisCancelledMessage;
import com.zalviren.cover.service.analyzer.bridge.AnalyzerClient;
import com.zalviren.cover.service.analyzer.bridge.ProtoMapper;
import com.zalviren.cover.service.analyzer.bridge.proto.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.errors.AnalysisResponse;
import com.zalviren.cover.service.analyzer.errors.EmptyMessage;
import com.zalviren.cover.service.analyzer.errors.ErrorReport;
import com.zalviren.cover.service.analyzer.errors.ErrorResponse;
import com.zalviren.cover.service.analyzer.errors.MethodIdentifiers;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's client of the analyzer service ({@link AnalyzerClient}, the client that the
 * analyzer service definition builds over its channel) talking gRPC to a server on the loopback
 * interface. The server answers the way the analyzer service's request handler does, through
 * {@link ProtoMapper}; request 7 is the only open request.
 */
class AnalyzerClientTest {
  private static final MethodSignature TOTAL = MethodSignature.of("com.example.Shop", "total", "()I");

  private final List<String> received = new ArrayList<>();
  private Server server;
  private ManagedChannel channel;
  private AnalyzerClient client;

  private final class Analyzer extends AnalyzerServiceGrpc.AnalyzerServiceImplBase {
    @Override
    public void ping(StreamObserver<EmptyMessage> observer) {
      observer.onNext(EmptyMessage.getDefaultInstance());
      observer.onCompleted();
    }

    @Override
    public void startAnalysis(MethodIdentifiers request, StreamObserver<ErrorResponse> observer) {
      ProtoMapper.toMethodsToAnalyze(request).methods.forEach(m -> received.add(m.toSignatureString()));
      observer.onNext(ProtoMapper.toResponseForRequest(7));
      observer.onCompleted();
    }

    @Override
    public void nextAnalysisResult(ErrorResponse request, StreamObserver<AnalysisResponse> observer) {
      if (request.getRequestIdentifier() != 7) {
        observer.onError(Status.NOT_FOUND.withDescription("no such request").asRuntimeException());
        return;
      }
      observer.onNext(ProtoMapper.toAnalyzeResponse(Candidates.of(
          Collections.singletonList(TOTAL), Arrays.asList("{\"test\":1}", "{\"test\":2}"),
          "{\"time\":3}", Collections.singletonList("slow"))));
      observer.onCompleted();
    }

    @Override
    public void closeAnalysis(ErrorResponse request, StreamObserver<ErrorReport> observer) {
      observer.onNext(request.getRequestIdentifier() == 7
          ? ErrorReport.getDefaultInstance()
          : ProtoMapper.toErrorMessage(new BaseException(new AnalysisCancelledMessage())));
      observer.onCompleted();
    }

    @Override
    public void closeAll(StreamObserver<ErrorReport> observer) {
      received.add("closeAll");
      observer.onNext(ErrorReport.getDefaultInstance());
      observer.onCompleted();
    }
  }

  @BeforeEach
  void start() throws Exception {
    server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        .addService(new Analyzer()).build().start();
    channel = NettyChannelBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()))
        .usePlaintext().build();
    client = new AnalyzerClient(channel);
  }

  @AfterEach
  void stop() throws Exception {
    channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
  }

  @Test
  void analysesMethodsOverGrpc() {
    assertTrue(client.isReady());

    int request = client.newAnalysisRequest(Collections.singletonList(TOTAL));
    assertEquals(7, request);
    assertEquals(Collections.singletonList(TOTAL.toSignatureString()), received);

    Candidates result = client.nextAnalysisResult(request);
    assertTrue(result.isExact());
    assertEquals(Collections.singletonList(TOTAL.toSignatureString()),
        Collections.singletonList(result.methods.get(0).toSignatureString()));
    assertEquals(Arrays.asList("{\"test\":1}", "{\"test\":2}"), result.names);
    assertEquals("{\"time\":3}", result.primaryName);
    assertEquals(Collections.singletonList("slow"), result.extras);
    assertNull(result.secondaryName);

    client.closeAnalysisRequest(request);
    client.closeService();
    assertEquals("closeAll", received.get(received.size() - 1));
  }

  @Test
  void serviceErrorsReachTheCaller() {
    // an error report of the service is rethrown with the service's message
    BaseException closed = assertThrows(BaseException.class, () -> client.closeAnalysisRequest(3));
    assertInstanceOf(AnalysisCancelledMessage.class, closed.getBaseMessage());

    // a failed call becomes an AnalyzerServiceException that keeps the call's status
    AnalyzerServiceException failed = assertThrows(AnalyzerServiceException.class, () -> client.nextAnalysisResult(3));
    assertTrue(failed.getCause().getMessage().contains("NOT_FOUND"), failed.getCause().getMessage());
  }

  @Test
  void notReadyOnceTheServiceIsGone() throws Exception {
    assertTrue(client.isReady());
    server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    assertFalse(client.isReady());
    client.closeService();
  }
}
