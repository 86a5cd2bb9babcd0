package com.zalviren.cover.config;

import java.nio.file.Paths;

/**
 * A holder for all the constants used by cover.
 * Constants defined in an interface are implicitly static and final. They must
 * be initialized inline with the declaration.
 */
public interface CoverConstants {

  /**
   * The temp directory used in this VM.
   */
  String tmpDir = System.getProperty("java.io.tmpdir");

  /**
   * Set once when the interface is initialised, by running initialize().
   */
  boolean initialized = initialize();

  /**
   * Resolves the local index path once during interface initialisation.
   *
   * @return always true.
   */
  public static boolean initialize() {
    // Resolve the location of the dependency index.
    Paths.get(".diffblue", "index").toString();

    // The true returned here is what initialized holds once the interface is first initialised, so
    // referencing initialized runs this method.
    return true;
  }

}
