/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.vfs.VirtualFile (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

/** A file or folder of the local file system. */
public class VirtualFile {
  private Path path;

  public VirtualFile(Path path) {
    this.path = path.toAbsolutePath().normalize();
  }

  public String getName() {
    Path name = path.getFileName();
    return name == null ? path.toString() : name.toString();
  }

  public String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public String getPath() {
    return path.toString().replace(File.separatorChar, '/');
  }

  public String getCanonicalPath() {
    return getPath();
  }

  public String getUrl() {
    return "file://" + getPath();
  }

  public Path toNioPath() {
    return path;
  }

  /** Renames the file (on disk, where it is there) within its folder. */
  public void rename(Object requestor, String newName) throws IOException {
    Path target = path.resolveSibling(newName);
    if (Files.exists(path)) {
      Files.move(path, target);
    }
    path = target;
  }

  public boolean isDirectory() {
    return Files.isDirectory(path);
  }

  public boolean isValid() {
    return Files.exists(path);
  }

  public boolean exists() {
    return isValid();
  }

  public VirtualFile getParent() {
    Path parent = path.getParent();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile[] getChildren() {
    File[] files = path.toFile().listFiles();
    if (files == null) {
      return new VirtualFile[0];
    }
    Arrays.sort(files);
    return Arrays.stream(files).map(f -> new VirtualFile(f.toPath())).toArray(VirtualFile[]::new);
  }

  public VirtualFile findChild(String name) {
    Path child = path.resolve(name);
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public VirtualFile findFileByRelativePath(String relativePath) {
    Path child = path.resolve(relativePath);
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
    return new VirtualFile(Files.createDirectories(path.resolve(name)));
  }

  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    return new VirtualFile(Files.createFile(path.resolve(name)));
  }

  public void delete(Object requestor) throws IOException {
    Files.delete(path);
  }

  public FileType getFileType() {
    return FileTypeRegistry.getInstance().getFileTypeByFileName(getName());
  }

  public byte[] contentsToByteArray() throws IOException {
    return Files.readAllBytes(path);
  }

  public String contentsAsString() throws IOException {
    return new String(contentsToByteArray(), StandardCharsets.UTF_8);
  }

  public void setBinaryContent(byte[] content) throws IOException {
    Files.write(path, content);
  }

  public long getTimeStamp() {
    return path.toFile().lastModified();
  }

  public void refresh(boolean asynchronous, boolean recursive) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && ((VirtualFile) o).path.equals(path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path);
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
