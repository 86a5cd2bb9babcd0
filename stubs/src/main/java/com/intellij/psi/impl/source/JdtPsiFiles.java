/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): the PSI of a
 * project's Java sources, parsed by the shaded Eclipse JDT. Files are parsed again when they change
 * on disk.
 */
package com.intellij.psi.impl.source;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The PSI files of one project. */
public final class JdtPsiFiles {
  private static final Map<Project, JdtPsiFiles> BY_PROJECT = new ConcurrentHashMap<>();
  private final Project project;
  private final Map<VirtualFile, JdtPsiFile> files = new ConcurrentHashMap<>();

  private JdtPsiFiles(Project project) {
    this.project = project;
  }

  public static JdtPsiFiles of(Project project) {
    return BY_PROJECT.computeIfAbsent(project, JdtPsiFiles::new);
  }

  public Project getProject() {
    return project;
  }

  /** The PSI of a file: a Java file is parsed; others are plain files. */
  public PsiFile findFile(VirtualFile file) {
    if (file == null || file.isDirectory() || !file.exists()) {
      return null;
    }
    JdtPsiFile f = files.get(file);
    if (f == null || f.getStamp() != file.getTimeStamp()) {
      f = new JdtPsiFile(this, file);
      files.put(file, f);
    }
    return f;
  }

  public PsiDirectory findDirectory(VirtualFile dir) {
    return dir != null && dir.isDirectory() ? new JdtPsiDirectory(this, dir) : null;
  }

  List<VirtualFile> sourceRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (Module m : ModuleManager.getInstance(project).getModules()) {
      for (VirtualFile r : ModuleRootManager.getInstance(m).getSourceRoots(true)) {
        roots.add(r);
      }
    }
    return roots;
  }

  /** The folders and jars of the project's class path, for the parser's bindings. */
  String[] classPathEntries() {
    List<String> entries = new ArrayList<>();
    for (Module m : ModuleManager.getInstance(project).getModules()) {
      for (VirtualFile f : com.intellij.openapi.roots.OrderEnumerator.orderEntries(m).getClassesRoots()) {
        entries.add(f.getPath());
      }
    }
    return entries.toArray(new String[0]);
  }

  String[] sourcePathEntries() {
    return sourceRoots().stream().map(VirtualFile::getPath).toArray(String[]::new);
  }

  /** The class of the qualified name (nested classes with dots) in the scope's sources. */
  public PsiClass findClass(String qualifiedName, GlobalSearchScope scope) {
    String name = qualifiedName;
    String nested = "";
    while (true) {
      String path = name.replace('.', '/') + ".java";
      for (VirtualFile root : sourceRoots()) {
        VirtualFile f = root.findFileByRelativePath(path);
        if (f != null && (scope == null || scope.contains(f))) {
          PsiFile psi = findFile(f);
          if (psi instanceof PsiJavaFile) {
            PsiClass found = find(((PsiJavaFile) psi).getClasses(), qualifiedName);
            if (found != null) {
              return found;
            }
          }
        }
      }
      int dot = name.lastIndexOf('.');
      if (dot < 0) {
        return null;
      }
      nested = name.substring(dot) + nested;
      name = name.substring(0, dot);
    }
  }

  private static PsiClass find(PsiClass[] classes, String qualifiedName) {
    for (PsiClass c : classes) {
      if (qualifiedName.equals(c.getQualifiedName())) {
        return c;
      }
      PsiClass inner = find(c.getInnerClasses(), qualifiedName);
      if (inner != null) {
        return inner;
      }
    }
    return null;
  }

  /** The package when a source root has its folder ("" is the default package). */
  public PsiPackage findPackage(String qualifiedName) {
    for (VirtualFile root : sourceRoots()) {
      VirtualFile d = qualifiedName.isEmpty() ? root : root.findFileByRelativePath(qualifiedName.replace('.', '/'));
      if (d != null && d.isDirectory()) {
        return new JdtPsiPackage(this, qualifiedName);
      }
    }
    return null;
  }
}
