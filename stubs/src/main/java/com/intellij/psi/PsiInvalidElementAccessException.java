/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiInvalidElementAccessException (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** Thrown when a PSI element is used after its file changed. */
public class PsiInvalidElementAccessException extends RuntimeException {
  public PsiInvalidElementAccessException(PsiElement element) {
    super("invalid element " + element);
  }
}
