package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.reflect.AnnotationFinder;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.service.ServiceClient;

import java.util.List;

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
public interface AnalyzerService extends ServiceClient {
  /**
   * Sends a configure request and receives the response synchronously.
   *
   * @param sourceRoots the team config to send in the configure request of this call.
   */
  void configure(AnnotationFinder sourceRoots);

  /**
   * Sends a new analysis request for the passed in methods and returns the request id.
   *
   * @param methods the methods for which to initiate analysis.
   * @return the unique id that identifies this analysis request.
   */
  int newAnalysisRequest(List<MethodSignature> methods);

  /**
   * Gets the next candidate from the activeRequestId analysis result.
   *
   * @param activeRequestId the request currently awaiting for receiving results
   * @return the candidate generated from the source roots.
   */
  Candidates nextAnalysisResult(int activeRequestId);

  /**
   * Closes the activeRequestId analysis request.
   *
   * @param activeRequestId the id of the analysis request to close.
   */
  void closeAnalysisRequest(int activeRequestId);
}
