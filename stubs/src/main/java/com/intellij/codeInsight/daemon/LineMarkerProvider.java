/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.daemon.LineMarkerProvider (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

/** Gives gutter markers for elements (registered in plugin.xml). */
public interface LineMarkerProvider {
  LineMarkerInfo<?> getLineMarkerInfo(PsiElement element);
}
