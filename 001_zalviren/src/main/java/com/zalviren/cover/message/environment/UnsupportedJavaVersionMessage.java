/*
 * Reports a Java version that is not supported. The found version string is both the serialized
 * field and the value returned by getCheckValue.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class UnsupportedJavaVersionMessage extends EnvironmentMessage implements HealthCheckValue {
  public final String foundJavaVersion;

  public static List<UnsupportedJavaVersionMessage> createTestInstances() {
    return Collections.singletonList(new UnsupportedJavaVersionMessage("1.0"));
  }

  public UnsupportedJavaVersionMessage(
      @Nullable @JsonProperty("foundJavaVersion") String foundJavaVersion) {
    this.foundJavaVersion = foundJavaVersion;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // A null foundJavaVersion, which the constructor allows, is rendered as the text null.
    return "Unsupported version of Java found: " + foundJavaVersion;
  }

  @JsonIgnore
  public String getFoundJavaVersion() {
    return foundJavaVersion;
  }

  @Override
  @JsonIgnore
  public String getCheckValue() {
    // Returns null when the message was built without a version.
    return getFoundJavaVersion();
  }
}
