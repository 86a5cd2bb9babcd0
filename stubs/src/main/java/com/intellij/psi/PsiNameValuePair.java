/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiNameValuePair (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

/** A NameValuePair of a Java source. */
public interface PsiNameValuePair extends PsiElement {
}
