/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): a package of the
 * project's sources, made of the folders of that name in each source root.
 */
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A package. */
public class JdtPsiPackage implements PsiPackage {
  private final JdtPsiFiles files;
  private final String name;

  JdtPsiPackage(JdtPsiFiles files, String name) {
    this.files = files;
    this.name = name;
  }

  @Override
  public String getQualifiedName() {
    return name;
  }

  @Override
  public String getName() {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  @Override
  public PsiDirectory[] getDirectories() {
    List<PsiDirectory> dirs = new ArrayList<>();
    for (VirtualFile root : files.sourceRoots()) {
      VirtualFile d = name.isEmpty() ? root : root.findFileByRelativePath(name.replace('.', '/'));
      if (d != null && d.isDirectory()) {
        dirs.add(files.findDirectory(d));
      }
    }
    return dirs.toArray(new PsiDirectory[0]);
  }

  @Override
  public PsiClass[] getClasses() {
    return getClasses(null);
  }

  @Override
  public PsiClass[] getClasses(GlobalSearchScope scope) {
    List<PsiClass> classes = new ArrayList<>();
    for (PsiDirectory d : getDirectories()) {
      for (PsiFile f : d.getFiles()) {
        if (f instanceof PsiJavaFile && (scope == null || scope.contains(f.getVirtualFile()))) {
          for (PsiClass c : ((PsiJavaFile) f).getClasses()) {
            classes.add(c);
          }
        }
      }
    }
    return classes.toArray(new PsiClass[0]);
  }

  @Override
  public PsiPackage[] getSubPackages() {
    return getSubPackages(null);
  }

  @Override
  public PsiPackage[] getSubPackages(GlobalSearchScope scope) {
    Set<String> names = new LinkedHashSet<>();
    for (PsiDirectory d : getDirectories()) {
      for (PsiDirectory sub : d.getSubdirectories()) {
        names.add(name.isEmpty() ? sub.getName() : name + "." + sub.getName());
      }
    }
    return names.stream().map(n -> new JdtPsiPackage(files, n)).toArray(PsiPackage[]::new);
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
    int dot = name.lastIndexOf('.');
    return name.isEmpty() ? null : new JdtPsiPackage(files, dot < 0 ? "" : name.substring(0, dot));
  }

  @Override
  public PsiElement[] getChildren() {
    return getSubPackages();
  }

  @Override
  public PsiElement getFirstChild() {
    return null;
  }

  @Override
  public int getTextOffset() {
    return -1;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JdtPsiPackage && ((JdtPsiPackage) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return "PsiPackage:" + name;
  }
}
