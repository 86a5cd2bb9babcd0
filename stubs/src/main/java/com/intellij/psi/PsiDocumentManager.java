/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiDocumentManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

/** Joins PSI files and their documents. */
public class PsiDocumentManager {
  private final Project project;

  public PsiDocumentManager(Project project) {
    this.project = project;
  }

  public static PsiDocumentManager getInstance(Project project) {
    return project.getService(PsiDocumentManager.class);
  }

  public Document getDocument(PsiFile file) {
    return file.getVirtualFile() == null ? null : FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
  }

  public PsiFile getPsiFile(Document document) {
    com.intellij.openapi.vfs.VirtualFile f = FileDocumentManager.getInstance().getFile(document);
    return f == null ? null : PsiManager.getInstance(project).findFile(f);
  }

  /** Writes the documents to disk, so the PSI (read from disk) sees the changes. */
  public void commitAllDocuments() {
    FileDocumentManager.getInstance().saveAllDocuments();
  }

  public void commitDocument(Document document) {
    FileDocumentManager.getInstance().saveDocument(document);
  }

  public void doPostponedOperationsAndUnblockDocument(Document document) {
  }
}
