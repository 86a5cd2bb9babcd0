/*
 * Stand-in for the IntelliJ platform's com.intellij.codeInsight.completion.CompletionParameters (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/** Where completion was asked for. */
public class CompletionParameters {
  private final PsiElement position;
  private final PsiFile file;
  private final CompletionType type;
  private final int offset;
  private final Editor editor;

  public CompletionParameters(PsiElement position, PsiFile file, CompletionType type, int offset, Editor editor) {
    this.position = position;
    this.file = file;
    this.type = type;
    this.offset = offset;
    this.editor = editor;
  }

  public PsiElement getPosition() {
    return position;
  }

  public PsiFile getOriginalFile() {
    return file;
  }

  public CompletionType getCompletionType() {
    return type;
  }

  public int getOffset() {
    return offset;
  }

  public Editor getEditor() {
    return editor;
  }
}
