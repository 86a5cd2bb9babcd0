/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiCompiledFile (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A CompiledFile of a Java source. */
public interface PsiCompiledFile extends PsiFile {
}
