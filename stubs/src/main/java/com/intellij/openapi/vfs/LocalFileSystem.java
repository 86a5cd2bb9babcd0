/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.vfs.LocalFileSystem (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The local file system. */
public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile findFileByPath(String path) {
    Path p = Paths.get(path);
    return Files.exists(p) ? new VirtualFile(p) : null;
  }

  public VirtualFile findFileByIoFile(File file) {
    return findFileByPath(file.getPath());
  }

  public VirtualFile refreshAndFindFileByPath(String path) {
    return findFileByPath(path);
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) {
    return findFileByIoFile(file);
  }

  public VirtualFile findFileByNioFile(Path path) {
    return findFileByPath(path.toString());
  }
}
