/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.JavaPsiFacade (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.JdtPsiFiles;
import com.intellij.psi.search.GlobalSearchScope;

/** Finds Java classes and packages of a project's sources. */
public class JavaPsiFacade {
  private final Project project;

  public JavaPsiFacade(Project project) {
    this.project = project;
  }

  public static JavaPsiFacade getInstance(Project project) {
    return project.getService(JavaPsiFacade.class);
  }

  public PsiClass findClass(String qualifiedName, GlobalSearchScope scope) {
    return JdtPsiFiles.of(project).findClass(qualifiedName, scope);
  }

  public PsiPackage findPackage(String qualifiedName) {
    return JdtPsiFiles.of(project).findPackage(qualifiedName);
  }

  public Project getProject() {
    return project;
  }
}
