/*
 * Stand-in for the IntelliJ platform's com.intellij.psi.PsiFileFactory (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.JdtPsiFiles;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Makes PSI files from text (parsed from a scratch file). */
public class PsiFileFactory {
  private final Project project;

  public PsiFileFactory(Project project) {
    this.project = project;
  }

  public static PsiFileFactory getInstance(Project project) {
    return project.getService(PsiFileFactory.class);
  }

  public PsiFile createFileFromText(String name, Language language, CharSequence text) {
    try {
      Path dir = Files.createTempDirectory("psi");
      Path f = Files.writeString(dir.resolve(name), text);
      f.toFile().deleteOnExit();
      dir.toFile().deleteOnExit();
      return JdtPsiFiles.of(project).findFile(new com.intellij.openapi.vfs.VirtualFile(f));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
