package com.zalviren.cover.service.analyzer.bridge;

import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.service.analyzer.bridge.proto.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.errors.EmptyMessage;
import com.zalviren.cover.service.analyzer.errors.ErrorReport;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides a means of interfacing with a remote grpc analyzer.
 *
 * <p>The sequence of messages that can be sent on the streaming interface is as follows:
 *
 * <p>1. 'Configure' the analyzer with the current classpath, source roots and parameters. It is an
 * error to attempt to 'newAnalysisRequest' etc. and receive a non-empty 'ErrorMessage' if
 * 'configureAnalysisDriver' has not first been called * 2. Request the analysis of a method via
 * 'newAnalysisRequest'. The request id that is returned in the 'ErrorResponse' should be used to
 * identify the current request * 3. Repeatedly call 'nextAnalysisResult' using the request id,
 * ending the analysis once the returned 'CloseResponse' indicates it is the last message * 4. Close
 * the analysis via 'closeAnalysisRequest' * 5. To analyze a new method, start again from 2 using an
 * existing configuration, or restart from 1 in order to also re-configure the analysis request
 * driver * 6. Finally, call 'closeAll' to shutdown the service.
 */
public final class AnalyzerClient implements BlockingAnalyzer {
  /**
   * Every call is built from this stub's channel and call options.
   */
  private final AnalyzerServiceGrpc.AnalyzerServiceFutureStub stub;

  /**
   * Constructs an {@code Analyzer} that is able to talk to a remote grpc analyzer.
   *
   * @param channel to connect to
   */
  public AnalyzerClient(ManagedChannel channel) {
    // The stub does not take ownership of the channel; whoever created the channel must shut it
    // down.
    this.stub = AnalyzerServiceGrpc.newFutureStub(channel);
  }

  /**
   * Pings the service, waiting at most one second; failure, interruption or timeout give false.
   */
  @Override
  public final boolean isReady() {
    try {
      ClientCalls.futureUnaryCall(
              stub.getChannel().newCall(AnalyzerServiceGrpc.getPingMethod(), stub.getCallOptions()),
              EmptyMessage.getDefaultInstance())
          .get(Duration.ofSeconds(1).toMillis(), TimeUnit.MILLISECONDS);
      return true;
    } catch (InterruptedException | ExecutionException | StatusRuntimeException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      return false;
    }
  }

  /**
   * Asks the service to close everything and shut down; the reply and every failure are ignored.
   */
  @Override
  public final void closeService() {
    try {
      ClientCalls.futureUnaryCall(
              stub.getChannel().newCall(AnalyzerServiceGrpc.getCloseAllMethod(), stub.getCallOptions()),
              EmptyMessage.getDefaultInstance())
          .get();
    } catch (Exception e) {
      // Ignored.
    }
  }

  @Override
  public final ListenableFuture<ErrorReport> configureFuture(AnnotationFinder sourceRoots) {
    // The ErrorReport is returned unchecked. The blocking wrapper decides whether it represents a
    // failure.
    return ClientCalls.futureUnaryCall(
        stub.getChannel().newCall(AnalyzerServiceGrpc.getConfigureAnalysisDriverMethod(), stub.getCallOptions()),
        ProtoMapper.toConfigRequest(sourceRoots));
  }

  @Override
  public final ListenableFuture<Integer> newAnalysisRequestFuture(List<MethodSignature> methods) {
    // With a direct executor, extractRequestIdentifier runs on whichever thread completes the RPC.
    // It must therefore stay cheap and non-blocking.
    return Futures.transform(
        ClientCalls.futureUnaryCall(
            stub.getChannel().newCall(AnalyzerServiceGrpc.getStartAnalysisMethod(), stub.getCallOptions()),
            ProtoMapper.toMethodsUnderTest(methods)),
        ProtoMapper::extractRequestIdentifier,
        MoreExecutors.newDirectExecutorService());
  }

  @Override
  public final ListenableFuture<Candidates> nextAnalysisResultFuture(int activeRequestId) {
    // The response is mapped to Candidates on the completing thread, the same way as the request
    // id above.
    return Futures.transform(
        ClientCalls.futureUnaryCall(
            stub.getChannel().newCall(AnalyzerServiceGrpc.getNextAnalysisResultMethod(), stub.getCallOptions()),
            ProtoMapper.toResponseForRequest(activeRequestId)),
        ProtoMapper::fromAnalyzeResponse,
        MoreExecutors.newDirectExecutorService());
  }

  @Override
  public final ListenableFuture<ErrorReport> closeAnalysisRequestFuture(int activeRequestId) {
    // Uses the same request message as nextAnalysisResult, so the server sees only the request id.
    return ClientCalls.futureUnaryCall(
        stub.getChannel().newCall(AnalyzerServiceGrpc.getCloseAnalysisMethod(), stub.getCallOptions()),
        ProtoMapper.toResponseForRequest(activeRequestId));
  }
}
