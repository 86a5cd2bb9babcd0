/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.projectRoots.JavaSdk (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.projectRoots;

/** The Java SDK type. */
public class JavaSdk extends SdkType {
  private static final JavaSdk INSTANCE = new JavaSdk();

  protected JavaSdk() {
    super("JavaSDK");
  }

  public static JavaSdk getInstance() {
    return INSTANCE;
  }
}
