package com.zalviren.cover.service.analyzer;

/**
 * A call to the analyzer service failed: the remote call could not be made or its answer could not
 * be received. Unchecked, as {@link AnalyzerService} declares nothing; the analysis engine that
 * drives the service passes it on unchanged.
 */
public class AnalyzerServiceException extends RuntimeException {
  public AnalyzerServiceException(String message) {
    super(message);
  }

  public AnalyzerServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
