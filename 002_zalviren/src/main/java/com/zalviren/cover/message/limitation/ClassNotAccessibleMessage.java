/*
 * Reports that the class under test cannot be reached from a given target package. It stores the
 * class name and the package name as properties that Jackson can restore, and getMessage joins
 * them into one sentence kept out of JSON.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Class being tested is not accessible from the target package. */
public class ClassNotAccessibleMessage extends LimitationMessage {
  public final ClassName className;
  public final String targetPackage;

  /** Constructor used by Jackson. */
  @JsonCreator
  public ClassNotAccessibleMessage(
      @JsonProperty("className") final ClassName className,
      @JsonProperty("targetPackage") final String targetPackage) {
    this.className = className;
    this.targetPackage = targetPackage;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Class " + className + " is not accessible from " + targetPackage;
  }

  @TestingOnly
  static List<ClassNotAccessibleMessage> createTestInstances() {
    // The class name is parsed from a dotted string. With the target "bla.pkg", the text ends in "
    // is not accessible from bla.pkg".
    return Collections.singletonList(
        new ClassNotAccessibleMessage(ClassName.parse("foo.pkg.Foo"), "bla.pkg"));
  }
}
