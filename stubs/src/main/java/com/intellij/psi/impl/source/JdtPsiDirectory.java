/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): a folder's PSI.
 */
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.file.PsiJavaDirectoryImpl;
import com.intellij.util.IncorrectOperationException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/** A folder of the project. */
public class JdtPsiDirectory extends PsiJavaDirectoryImpl {
  private final JdtPsiFiles files;
  private final VirtualFile dir;

  JdtPsiDirectory(JdtPsiFiles files, VirtualFile dir) {
    this.files = files;
    this.dir = dir;
  }

  @Override
  public Project getProject() {
    return files.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return null;
  }

  @Override
  public PsiElement getParent() {
    return getParentDirectory();
  }

  @Override
  public PsiElement[] getChildren() {
    PsiElement[] dirs = getSubdirectories();
    PsiElement[] fs = getFiles();
    PsiElement[] all = Arrays.copyOf(dirs, dirs.length + fs.length);
    System.arraycopy(fs, 0, all, dirs.length, fs.length);
    return all;
  }

  @Override
  public PsiElement getFirstChild() {
    PsiElement[] c = getChildren();
    return c.length == 0 ? null : c[0];
  }

  @Override
  public int getTextOffset() {
    return -1;
  }

  @Override
  public Language getLanguage() {
    return Language.findLanguageByID("JAVA");
  }

  @Override
  public boolean isValid() {
    return dir.isValid();
  }

  @Override
  public PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  @Override
  public String getName() {
    return dir.getName();
  }

  @Override
  public VirtualFile getVirtualFile() {
    return dir;
  }

  @Override
  public boolean isDirectory() {
    return true;
  }

  @Override
  public PsiFile[] getFiles() {
    return Arrays.stream(dir.getChildren()).filter(f -> !f.isDirectory()).map(files::findFile)
        .filter(Objects::nonNull).toArray(PsiFile[]::new);
  }

  @Override
  public PsiDirectory[] getSubdirectories() {
    return Arrays.stream(dir.getChildren()).filter(VirtualFile::isDirectory).map(files::findDirectory)
        .toArray(PsiDirectory[]::new);
  }

  @Override
  public PsiFile findFile(String name) {
    VirtualFile f = dir.findChild(name);
    return f == null ? null : files.findFile(f);
  }

  @Override
  public PsiDirectory findSubdirectory(String name) {
    VirtualFile f = dir.findChild(name);
    return f == null ? null : files.findDirectory(f);
  }

  @Override
  public PsiDirectory getParentDirectory() {
    VirtualFile p = dir.getParent();
    return p == null ? null : files.findDirectory(p);
  }

  @Override
  public PsiDirectory createSubdirectory(String name) {
    try {
      return files.findDirectory(dir.createChildDirectory(this, name));
    } catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage());
    }
  }

  @Override
  public PsiFile createFile(String name) {
    try {
      return files.findFile(dir.createChildData(this, name));
    } catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage());
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JdtPsiDirectory && ((JdtPsiDirectory) o).dir.equals(dir);
  }

  @Override
  public int hashCode() {
    return dir.hashCode();
  }

  @Override
  public String toString() {
    return "PsiDirectory:" + dir.getPath();
  }
}
