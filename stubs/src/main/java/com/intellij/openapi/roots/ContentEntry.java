/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.roots.ContentEntry (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.jps.model.java.JavaSourceRootType;

/** A content root of a module with its source folders. */
public class ContentEntry {
  private final VirtualFile file;
  private final List<SourceFolder> sourceFolders = new ArrayList<>();

  public ContentEntry(VirtualFile file) {
    this.file = file;
  }

  public VirtualFile getFile() {
    return file;
  }

  public String getUrl() {
    return file.getUrl();
  }

  public SourceFolder[] getSourceFolders() {
    return sourceFolders.toArray(new SourceFolder[0]);
  }

  public List<SourceFolder> getSourceFolders(JavaSourceRootType type) {
    return sourceFolders.stream().filter(f -> f.getRootType() == type).collect(Collectors.toList());
  }

  public List<SourceFolder> getSourceFolders(Set<JavaSourceRootType> types) {
    return sourceFolders.stream().filter(f -> types.contains(f.getRootType())).collect(Collectors.toList());
  }

  public SourceFolder addSourceFolder(VirtualFile folder, boolean isTestSource) {
    return addSourceFolder(folder, isTestSource ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE);
  }

  public SourceFolder addSourceFolder(VirtualFile folder, JavaSourceRootType type) {
    SourceFolder f = new SourceFolder() {
      @Override
      public boolean isTestSource() {
        return type.isForTests();
      }

      @Override
      public JavaSourceRootType getRootType() {
        return type;
      }

      @Override
      public VirtualFile getFile() {
        return folder;
      }

      @Override
      public String getUrl() {
        return folder.getUrl();
      }
    };
    sourceFolders.add(f);
    return f;
  }
}
