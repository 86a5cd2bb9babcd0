/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.impl.file.PsiJavaDirectoryImpl (host
 * program, served by no registry): the type of a folder's PSI.
 */
package com.intellij.psi.impl.file;

import com.intellij.psi.PsiDirectory;

/** A folder of Java sources. */
public abstract class PsiJavaDirectoryImpl implements PsiDirectory {
}
