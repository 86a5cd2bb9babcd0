/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.projectRoots.SdkType (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.projectRoots;

/** A kind of SDK that may stand on another. */
public abstract class SdkType implements SdkTypeId {
  private final String name;

  protected SdkType(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  public SdkType getDependencyType() {
    return null;
  }
}
