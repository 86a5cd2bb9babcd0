/*
 * Stand-in for the IntelliJ platform's org.jetbrains.jps.model.java.JavaSourceRootType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package org.jetbrains.jps.model.java;

/** The kind of a source root: main sources or tests. */
public final class JavaSourceRootType {
  public static final JavaSourceRootType SOURCE = new JavaSourceRootType(false);
  public static final JavaSourceRootType TEST_SOURCE = new JavaSourceRootType(true);
  private final boolean forTests;

  private JavaSourceRootType(boolean forTests) {
    this.forTests = forTests;
  }

  public boolean isForTests() {
    return forTests;
  }
}
