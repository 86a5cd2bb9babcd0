/*
 * Records that classes were compiled for a newer Java than the one running, with the two version
 * strings and the affected class paths. It also serves as a HealthCheckValue whose check value is
 * the compiled version. The constructor takes the running version first and the compiled one
 * second, the reverse of the field order.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An {@link EnvironmentMessage} capturing the presence of classes compiled at a newer level than
 * the executing Java.
 */
public class UnsupportedClassVersionMessage extends EnvironmentMessage implements HealthCheckValue {

  public final String compiledJavaVersion;
  public final String runningJavaVersion;
  public final List<String> classes;

  /**
   * The arguments follow the constructor order, so these samples run on 8 with classes compiled
   * for 99. The resulting message is "Unsupported Java classes found: 99".
   */
  public static List<UnsupportedClassVersionMessage> createTestInstances() {
    return Arrays.asList(
        new UnsupportedClassVersionMessage(
            "8", "99", Collections.singletonList("target/classes/CompiledForNewerJava.class")),
        new UnsupportedClassVersionMessage("8", "99", Collections.emptyList()));
  }

  public UnsupportedClassVersionMessage(
      @JsonProperty("runningJavaVersion") String runningJavaVersion,
      @JsonProperty("compiledJavaVersion") String compiledJavaVersion,
      @JsonProperty("classes") List<String> classes) {
    this.runningJavaVersion = runningJavaVersion;
    this.compiledJavaVersion = compiledJavaVersion;
    this.classes = classes;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return new StringBuilder()
        .append("Unsupported Java classes found: ")
        .append(compiledJavaVersion)
        .toString();
  }

  @JsonIgnore
  @Override
  public String getCheckValue() {
    return compiledJavaVersion;
  }
}
