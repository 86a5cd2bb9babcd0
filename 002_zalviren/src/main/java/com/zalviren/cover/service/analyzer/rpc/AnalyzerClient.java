/*
 * Talks to the analysis server over gRPC through a future stub built on the given channel. Each
 * async method opens a unary call on the stub's channel with its call options and sends a request
 * built by MessageConverter. Where the reply type differs from the result, it converts the reply
 * with Futures.transform on a direct executor. The blocking wrappers come from AsyncAnalysisRpc.
 * isReady probes the server with the version call, and closeService waits on the async close and
 * swallows any failure.
 */
package com.zalviren.cover.service.analyzer.rpc;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.ris.report.model.AnalysisReport;
import com.zalviren.cover.ris.trace.print.ReportSettings;
import com.zalviren.cover.service.analyzer.rpc.proto.AnalysisResultMessage;
import com.zalviren.cover.service.analyzer.rpc.proto.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.rpc.proto.EmptyMessage;
import com.zalviren.cover.service.analyzer.rpc.proto.RequestIdMessage;
import com.zalviren.cover.service.analyzer.rpc.proto.StatusMessage;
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

import javax.annotation.Nullable;

/** Client for communicating with the analysis server. */
public final class AnalyzerClient implements AsyncAnalysisRpc {
  /** Stub for the analysis server. */
  private final AnalyzerServiceGrpc.AnalyzerServiceFutureStub stub;

  /**
   * Create an instance of this client using an established communication channel.
   *
   * @param channel Established communication channel.
   */
  public AnalyzerClient(ManagedChannel channel) {
    // With a future stub, each call returns a ListenableFuture instead of blocking the caller.
    this.stub = AnalyzerServiceGrpc.newFutureStub(channel);
  }

  /**
   * Sends the version call and waits up to timeout, or with no limit when timeout is null.
   * Interruption, a failed call or an expired wait all yield false.
   */
  private boolean ping(boolean noDeadline, @Nullable Duration timeout) {
    try {
      ListenableFuture<EmptyMessage> result =
          ClientCalls.futureUnaryCall(
              stub.getChannel()
                  .newCall(AnalyzerServiceGrpc.getGetVersionMethod(), stub.getCallOptions()),
              EmptyMessage.getDefaultInstance());
      if (timeout != null) {
        result.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
      } else {
        result.get();
      }
      return true;
    } catch (InterruptedException | ExecutionException | StatusRuntimeException | TimeoutException e) {
      // Catching InterruptedException clears the thread's interrupt flag, so it is set again here
      // for callers further up the stack.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      return false;
    }
  }

  @Override
  public final boolean isReady() {
    // The outer catch maps any other exception to not ready as well, so isReady never throws.
    try {
      // Wait 1 second for the service to respond, don't care about the result.
      return ping(false, Duration.ofSeconds(1));
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public final void closeService() {
    try {
      // Blocks until the server replies. Unlike the AsyncAnalysisRpc default, the returned status
      // is not checked, and every exception is dropped.
      closeServiceAsync().get();
    } catch (Exception e) {
      // Ignored.
    }
  }

  // Async stubs

  @Override
  public final ListenableFuture<StatusMessage> configureAnalysisDriverAsync(ReportSettings options) {
    return ClientCalls.futureUnaryCall(
        stub.getChannel()
            .newCall(AnalyzerServiceGrpc.getConfigureAnalysisDriverMethod(), stub.getCallOptions()),
        MessageConverter.toConfigureRequest(options));
  }

  @Override
  public final ListenableFuture<Integer> newAnalysisRequestAsync(List<Member> methods) {
    final ListenableFuture<RequestIdMessage> future =
        ClientCalls.futureUnaryCall(
            stub.getChannel()
                .newCall(AnalyzerServiceGrpc.getNewAnalysisRequestMethod(), stub.getCallOptions()),
            MessageConverter.toMethodsRequest(methods));
    // Converts the id reply to an Integer on whichever thread completes the call. A failed call
    // fails the returned future with the same cause.
    return Futures.transform(future, MessageConverter::fromRequestId,
        MoreExecutors.newDirectExecutorService());
  }

  @Override
  public final ListenableFuture<AnalysisReport> nextAnalysisResultAsync(int requestId) {
    final ListenableFuture<AnalysisResultMessage> future =
        ClientCalls.futureUnaryCall(
            stub.getChannel()
                .newCall(AnalyzerServiceGrpc.getNextAnalysisResultMethod(), stub.getCallOptions()),
            MessageConverter.toRequestId(requestId));
    // Uses the same conversion path as the request id, turning the result message into an
    // AnalysisReport.
    return Futures.transform(future, MessageConverter::fromResultMessage,
        MoreExecutors.newDirectExecutorService());
  }

  @Override
  public final ListenableFuture<StatusMessage> closeAnalysisRequestAsync(int requestId) {
    return ClientCalls.futureUnaryCall(
        stub.getChannel()
            .newCall(AnalyzerServiceGrpc.getCloseAnalysisRequestMethod(), stub.getCallOptions()),
        MessageConverter.toRequestId(requestId));
  }

  @Override
  public final ListenableFuture<StatusMessage> closeServiceAsync() {
    return stub.closeService(EmptyMessage.getDefaultInstance());
  }
}
