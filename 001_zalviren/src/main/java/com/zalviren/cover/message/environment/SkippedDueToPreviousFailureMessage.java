/*
 * Reports that methods of one class were skipped because an earlier method failed. It holds the
 * failing method's signature and the class name, both restored from JSON through the annotated
 * constructor. The text is derived in getMessage.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Methods in the named class were skipped because of an earlier error in the given method.
 */
public class SkippedDueToPreviousFailureMessage extends EnvironmentMessage {

  public final MethodSignature method;
  public final ClassName className;

  public SkippedDueToPreviousFailureMessage(
      @JsonProperty("method") MethodSignature method,
      @JsonProperty("className") ClassName className) {
    this.method = method;
    this.className = className;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Both values appear quoted in their string forms; no cause is attached, so this text is the
    // only detail given.
    return "Skipped methods in '" + className + "' due to an error in '" + method + "'";
  }

  static List<SkippedDueToPreviousFailureMessage> createTestInstances() {
    return Collections.singletonList(
        new SkippedDueToPreviousFailureMessage(MethodSignature.of("com.example.MyClass", "addIntegers", "(II)I"),
            new ClassName("com.example", "MyClass")));
  }
}
