package com.zalviren.assertion;

import com.zalviren.cover.support.runner.RunnerType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Fluent settings for one assertion-suggestion run. Every setter returns this, so calls chain. The
 * defaults are an empty signature, line -1, no test framework and a 3-second timeout.
 */
public class AssertionConfig implements Serializable {

  private String methodSignature = "";

  /**
   * Stays -1 until a line is set.
   */
  private int lineNumber = -1;

  private RunnerType testFramework = RunnerType.None;

  private boolean oneLineOnly = false;

  private List<String> fullClasspath = new LinkedList<>();

  private List<String> applicationClasspath = new LinkedList<>();

  private String indexDatabase = "";

  /**
   * In AssertionSuggestions a value of zero or less means the tests run with no time limit.
   */
  private long timeoutSeconds = 3;

  private boolean createIndexIfNoneExists = false;

  /**
   * Only the signature and line are set; every other field keeps its default.
   */
  public static AssertionConfig build(String methodSignature, int lineNumber) {
    return new AssertionConfig().methodSignature(methodSignature).lineNumber(lineNumber);
  }

  public String getClassAndMethodName() {
    // The signature must hold a ':' after the class and method name, e.g.
    // "com.example.Class.method:(I)V" gives "com.example.Class.method". Without one, lastIndexOf
    // returns -1 and substring throws StringIndexOutOfBoundsException. The default empty signature
    // throws the same way.
    return getMethodSignature().substring(0, getMethodSignature().lastIndexOf(':'));
  }

  /**
   * Returns the method name without the enclosing package and class (e.g. "method").
   */
  public String getMethodName() {
    String classAndMethodName = getClassAndMethodName();
    // With no '.', lastIndexOf gives -1 and the whole string is returned.
    return classAndMethodName.substring(classAndMethodName.lastIndexOf('.') + 1);
  }

  /**
   * Returns the class name including the enclosing package (e.g. "com.example.Class").
   */
  public String getClassName() {
    // A name with no '.' has no class part, so the result is empty.
    int index = getClassAndMethodName().lastIndexOf('.');
    if (index == -1) {
      return "";
    }
    return getClassAndMethodName().substring(0, index);
  }

  /**
   * Return the name of the enclosing package (e.g. "com.example").
   */
  public String getPackageName() {
    String className = getClassName();
    int index = className.lastIndexOf('.');
    if (index == -1) {
      return "";
    }
    return className.substring(0, index);
  }

  /**
   * Return the test framework used in the assertion framework.
   */
  public RunnerType getTestFramework() {
    return testFramework;
  }

  /**
   * Sets the test framework used by the assertion framework and returns this config.
   */
  public AssertionConfig testFramework(RunnerType testFramework) {
    this.testFramework = testFramework;
    return this;
  }

  public String getMethodSignature() {
    return methodSignature;
  }

  public AssertionConfig methodSignature(String methodSignature) {
    this.methodSignature = methodSignature;
    return this;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public AssertionConfig lineNumber(int lineNumber) {
    this.lineNumber = lineNumber;
    return this;
  }

  /**
   * Returns the full classpath.
   */
  public List<String> getFullClasspath() {
    return fullClasspath;
  }

  public AssertionConfig fullClasspath(List<String> fullClasspath) {
    // The list itself is stored, so later changes by the caller show through.
    this.fullClasspath = fullClasspath;
    return this;
  }

  /**
   * Returns the application classpath.
   */
  public List<String> getApplicationClasspath() {
    return applicationClasspath;
  }

  public AssertionConfig applicationClasspath(List<String> applicationClasspath) {
    this.applicationClasspath = applicationClasspath;
    return this;
  }

  public AssertionConfig indexDatabase(String indexDatabase) {
    this.indexDatabase = indexDatabase;
    return this;
  }

  public AssertionConfig createIndexIfNoneExists(boolean createIndexIfNoneExists) {
    this.createIndexIfNoneExists = createIndexIfNoneExists;
    return this;
  }

  /**
   * Returns the index database.
   */
  public String getIndexDatabase() {
    return indexDatabase;
  }

  /**
   * Whether to create an index if none exists.
   */
  public boolean isCreateIndexIfNoneExists() {
    return createIndexIfNoneExists;
  }

  /**
   * Returns the timeout in seconds.
   */
  public long getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public AssertionConfig timeoutSeconds(long timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
    return this;
  }

  /**
   * Sets whether only single-line assertions should be kept.
   */
  public AssertionConfig oneLineOnly(boolean oneLineOnly) {
    this.oneLineOnly = oneLineOnly;
    return this;
  }

  public boolean isOneLineOnly() {
    return oneLineOnly;
  }
}
