package com.zalviren.cover.api;

import java.io.IOException;

/**
 * Computes the existing coverage of the project under analysis.
 */
public interface CoverageProvider {

  CoverageProviderResult getCoverage() throws CoverageException, IOException;
}
