/*
 * Carries the Java source of a test class that failed to compile, along with the compiler errors
 * reported for it. The JsonProperty names on the constructor let Jackson rebuild it from JSON.
 * getMessage is left out of serialization, and its text includes the source but not the errors.
 */
package com.zalviren.cover.message.verification;

import com.zalviren.cover.commons.system.CompilationError;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;

/**
 * Reports errors in test-compilation.
 */
public class TestCompilationMessage extends VerificationMessage {
  /**
   * Java source-code of the test that did not compile
   */
  public final String testClassJavaCode;
  /**
   * List of errors returned by the compiler
   */
  public final List<CompilationError> compilerErrors;

  public TestCompilationMessage(@JsonProperty("testClassJavaCode") String testClassJavaCode,
                                @JsonProperty("compilerErrors") List<CompilationError> compilerErrors) {
    this.testClassJavaCode = testClassJavaCode;
    this.compilerErrors = compilerErrors;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Test did not compile " + testClassJavaCode;
  }

  /**
   * Builds sample instances in two shapes: a source with two compiler errors, and a source with an
   * empty error list.
   */
  static List<TestCompilationMessage> createTestInstances() {
    return asList(
          new TestCompilationMessage(
            "1: package com.example;\n" +
                    "2: class MyTest {\n" +
                    "3:   public void bar() {}\n" +
                    "4: }",
            asList(
                    new CompilationError(new File("MyTest.java").getAbsoluteFile(), 42, null,
                            "com.example.MyTest", "com.example.MyTest.testDummy:()V"),
                    new CompilationError(new File("MyTest.java").getAbsoluteFile(), 43,
                            "dummy compilation message"))
          ),
          new TestCompilationMessage(
            "1: package com.example;\n" +
                    "2: class Foo {\n" +
                    "3: }",
            Collections.emptyList())
    );
  }
}
