/*
 * Stand-in for the IntelliJ platform's com.intellij.execution.testframework.SourceScope (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.execution.testframework;

import com.intellij.openapi.module.Module;
import com.intellij.psi.search.GlobalSearchScope;

/** The sources a test run looks at. */
public class SourceScope {
  private final GlobalSearchScope scope;

  private SourceScope(GlobalSearchScope scope) {
    this.scope = scope;
  }

  public static SourceScope modulesWithDependencies(Module module) {
    return new SourceScope(GlobalSearchScope.moduleWithDependenciesScope(module));
  }

  public GlobalSearchScope getGlobalSearchScope() {
    return scope;
  }
}
