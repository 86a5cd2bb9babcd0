package com.zalviren.cover.commons.dependency.detector;

/**
 * A dependency's version could not be determined: its resource or manifest is missing, or the
 * version found does not parse. Unchecked: {@link VersionDetector#getVersion} declares nothing, and
 * its callers catch it around that call.
 */
public class VersionDetectionException extends RuntimeException {
  public VersionDetectionException(String message) {
    super(message);
  }

  public VersionDetectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
