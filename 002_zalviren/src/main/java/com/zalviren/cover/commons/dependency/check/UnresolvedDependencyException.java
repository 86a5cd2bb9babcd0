package com.zalviren.cover.commons.dependency.check;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;

/**
 * Thrown by a {@link DependencyCheck} when its dependency, or the dependency's version, cannot be
 * found on the class path. Detectors store it as the error of the fact they detect.
 */
public class UnresolvedDependencyException extends BaseException {

  public UnresolvedDependencyException(final String name, final Throwable cause) {
    super(new FactNotDetectedMessage());
    initCause(new IllegalStateException("Could not resolve " + name, cause));
  }
}
