/*
 * Turns each async call into its blocking AnalysisRpc counterpart through default methods that
 * wait on the future with get(). Status replies pass through MessageConverter.checkStatus.
 * Interruption, a failed future or a gRPC status error is rethrown as AnalyzerServiceException,
 * carrying the call name and the cause. Implementations supply the *Async methods and may override
 * the wrappers.
 */
package com.zalviren.cover.service.analyzer.rpc;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.ris.report.model.AnalysisReport;
import com.zalviren.cover.ris.trace.print.ReportSettings;
import com.zalviren.cover.service.analyzer.AnalysisRpc;
import com.zalviren.cover.service.analyzer.AnalyzerServiceException;
import com.zalviren.cover.service.analyzer.rpc.proto.StatusMessage;
import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.StatusRuntimeException;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

/** Asynchronous client for the analysis service. */
public interface AsyncAnalysisRpc extends AnalysisRpc {

  /**
   * Interface fields are implicitly public static final, so this one logger is shared by every
   * implementation.
   */
  Logger logger = LogConfig.getLoggerFor(AsyncAnalysisRpc.class);

  ListenableFuture<StatusMessage> configureAnalysisDriverAsync(ReportSettings options);

  @Override
  default void configureAnalysisDriver(ReportSettings options) {
    try {
      // get() blocks with no time limit, and only then does checkStatus inspect the returned
      // status.
      MessageConverter.checkStatus(configureAnalysisDriverAsync(options).get());
    } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
      throw new AnalyzerServiceException("Failed to call configureAnalysisDriver", e);
    }
  }

  ListenableFuture<Integer> newAnalysisRequestAsync(List<Member> methods);

  @Override
  default int newAnalysisRequest(List<Member> methods) {
    try {
      return newAnalysisRequestAsync(methods).get();
    } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
      throw new AnalyzerServiceException("Failed to call newAnalysisRequest", e);
    }
  }

  ListenableFuture<AnalysisReport> nextAnalysisResultAsync(int requestId);

  @Override
  default AnalysisReport nextAnalysisResult(int requestId) {
    try {
      // Each call yields one report, and requestId should be the id that newAnalysisRequest
      // returned.
      return nextAnalysisResultAsync(requestId).get();
    } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
      throw new AnalyzerServiceException("Failed to call nextAnalysisResult", e);
    }
  }

  ListenableFuture<StatusMessage> closeAnalysisRequestAsync(int requestId);

  @Override
  default void closeAnalysisRequest(int requestId) {
    try {
      MessageConverter.checkStatus(closeAnalysisRequestAsync(requestId).get());
    } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
      throw new AnalyzerServiceException("Failed to call closeAnalysisRequest", e);
    }
  }

  ListenableFuture<StatusMessage> closeServiceAsync();

  @Override
  default void closeService() {
    try {
      MessageConverter.checkStatus(closeServiceAsync().get());
    } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
      throw new AnalyzerServiceException("Failed to call closeService", e);
    }
  }
}
