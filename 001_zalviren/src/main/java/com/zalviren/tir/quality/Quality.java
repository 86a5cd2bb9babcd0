package com.zalviren.tir.quality;

import org.json.simple.JSONObject;

/**
 * The quality of a test case.
 */
public interface Quality {
  /**
   * Implementations here write a "quality" key that names their kind.
   */
  JSONObject toJson();
}
