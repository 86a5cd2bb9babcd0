/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiClassOwner (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A ClassOwner of a Java source. */
public interface PsiClassOwner extends PsiFile {
  PsiClass[] getClasses();
  String getPackageName();
}
