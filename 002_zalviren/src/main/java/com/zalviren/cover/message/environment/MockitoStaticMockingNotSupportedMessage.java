/*
 * Reports that the Mockito version found is too old for static mocking, keeping that version,
 * which may be null, for JSON round-tripping.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class MockitoStaticMockingNotSupportedMessage extends EnvironmentMessage {

  public final Semver version;

  public MockitoStaticMockingNotSupportedMessage(
      @Nullable @JsonProperty("version") final Semver version) {
    this.version = version;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The version is appended through string concatenation, so a null version renders as "Found
    // version: null". The 3.4.0 threshold appears only in the text and is not checked here.
    return "Mockito static mocking is not supported prior to version 3.4.0. Found version: " + version;
  }

  @TestingOnly
  static List<MockitoStaticMockingNotSupportedMessage> createTestInstances() {
    return Collections.singletonList(new MockitoStaticMockingNotSupportedMessage(new Semver("2.0.1")));
  }
}
