package com.zalviren.cover.service.analyzer.bridge;

import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.service.analyzer.AnalyzerServiceException;
import com.zalviren.cover.service.analyzer.AnalyzerService;
import com.zalviren.cover.service.analyzer.errors.ErrorReport;
import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.StatusRuntimeException;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

/**
 * Blocking wrappers over the future-based calls. Implementers supply only the *Future methods.
 */
public interface BlockingAnalyzer extends AnalyzerService {
    Logger logger = LogSupport.getLogger(BlockingAnalyzer.class);

    ListenableFuture<ErrorReport> configureFuture(AnnotationFinder sourceRoots);

    /**
     * Sends a configureAnalysisDriver request and receives the response synchronously.
     *
     * @param sourceRoots the team config to send in the configureAnalysisDriver request of this call.
     */
    @Override
    default void configure(AnnotationFinder sourceRoots) {
        try {
            // Blocks until the reply arrives. The report goes to ProtoMapper.rethrowError instead
            // of being returned.
            ProtoMapper.rethrowError(configureFuture(sourceRoots).get());
        } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
            throw new AnalyzerServiceException("Failed to call configureAnalysisDriver", e);
        }
    }

    ListenableFuture<Integer> newAnalysisRequestFuture(List<MethodSignature> methods);

    /**
     * Sends a new analysis request for the passed in methods and returns the request id.
     *
     * @param methods the methods for which to initiate analysis.
     * @return the unique id that identifies this analysis request.
     */
    @Override
    default int newAnalysisRequest(List<MethodSignature> methods) {
        try {
            // Unboxes the id produced by extractRequestIdentifier.
            return newAnalysisRequestFuture(methods).get();
        } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
            throw new AnalyzerServiceException("Failed to call newAnalysisRequest", e);
        }
    }

    ListenableFuture<Candidates> nextAnalysisResultFuture(int activeRequestId);

    /**
     * Gets the next candidate from the activeRequestId analysis result.
     *
     * @param activeRequestId the request currently awaiting for receiving results
     * @return the candidate generated from the source roots.
     */
    @Override
    default Candidates nextAnalysisResult(int activeRequestId) {
        try {
            // Blocks until the next result arrives. The Candidates are returned as mapped, with no
            // report check.
            return nextAnalysisResultFuture(activeRequestId).get();
        } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
            throw new AnalyzerServiceException("Failed to call nextAnalysisResult", e);
        }
    }

    ListenableFuture<ErrorReport> closeAnalysisRequestFuture(int activeRequestId);

    /**
     * Closes the activeRequestId analysis request
     *
     * @param activeRequestId the id of the analysis request to close
     */
    @Override
    default void closeAnalysisRequest(int activeRequestId) {
        try {
            // Uses the same handling as configure: the reply is passed to rethrowError, and call
            // failures are wrapped.
            ProtoMapper.rethrowError(closeAnalysisRequestFuture(activeRequestId).get());
        } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
            throw new AnalyzerServiceException("Failed to call closeAnalysisRequest", e);
        }
    }
}
