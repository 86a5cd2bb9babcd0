/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): the one module of
 * an opened folder, with its source and test roots, output folders and class path.
 */
package com.intellij.host;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A module: content root = the project folder. */
public class HostModule implements Module {
  /** The JDK the host runs on. */
  public static final Sdk RUNNING_JDK = new Sdk() {
    @Override
    public SdkTypeId getSdkType() {
      return JavaSdk.getInstance();
    }

    @Override
    public String getVersionString() {
      return "java version \"" + System.getProperty("java.version") + "\"";
    }

    @Override
    public String getHomePath() {
      return System.getProperty("java.home");
    }

    @Override
    public String getName() {
      return System.getProperty("java.version");
    }
  };

  private final HostProject project;
  private final List<Path> classPath;
  private final ContentEntry entry;

  HostModule(HostProject project, List<Path> classPath) {
    this.project = project;
    this.classPath = new ArrayList<>(classPath);
    Path base = project.getBase();
    this.entry = new ContentEntry(new VirtualFile(base));
    Path main = base.resolve("src/main/java");
    entry.addSourceFolder(new VirtualFile(Files.isDirectory(main) ? main : base), false);
    Path test = base.resolve("src/test/java");
    if (Files.isDirectory(test)) {
      entry.addSourceFolder(new VirtualFile(test), true);
    }
  }

  @Override
  public String getName() {
    return project.getName();
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public String getModuleFilePath() {
    return project.getBase().resolve(getName() + ".iml").toString();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getService(Class<T> serviceClass) {
    if (serviceClass == ModuleRootManager.class) {
      return (T) rootManager();
    }
    return project.getService(serviceClass);
  }

  @Override
  public boolean isDisposed() {
    return project.isDisposed();
  }

  /** Output folder: target/classes (or target/test-classes), as Maven lays it. */
  public VirtualFile getOutput(boolean tests) {
    Path p = project.getBase().resolve(tests ? "target/test-classes" : "target/classes");
    return Files.isDirectory(p) ? new VirtualFile(p) : null;
  }

  public String getOutputUrl(boolean tests) {
    return "file://" + project.getBase().resolve(tests ? "target/test-classes" : "target/classes");
  }

  /** The output folder and the class path the project was opened with. */
  public VirtualFile[] getClassesRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    VirtualFile out = getOutput(false);
    if (out != null) {
      roots.add(out);
    }
    classPath.forEach(p -> roots.add(new VirtualFile(p)));
    return roots.toArray(new VirtualFile[0]);
  }

  public List<Path> getClassPath() {
    return Collections.unmodifiableList(classPath);
  }

  ModuleRootManager rootManager() {
    return new ModuleRootManager() {
      @Override
      public Module getModule() {
        return HostModule.this;
      }

      @Override
      public ContentEntry[] getContentEntries() {
        return new ContentEntry[] {entry};
      }

      @Override
      public Sdk getSdk() {
        return RUNNING_JDK;
      }

      /** The build output (target), which holds no sources. */
      @Override
      public VirtualFile[] getExcludeRoots() {
        Path target = project.getBase().resolve("target");
        return Files.isDirectory(target) ? new VirtualFile[] {new VirtualFile(target)} : new VirtualFile[0];
      }

      @Override
      public ModifiableRootModel getModifiableModel() {
        return new ModifiableRootModel(HostModule.this, new ContentEntry[] {entry});
      }
    };
  }

  ProjectFileIndex fileIndex() {
    return new ProjectFileIndex() {
      @Override
      public Module getModuleForFile(VirtualFile file) {
        return isInContent(file) ? HostModule.this : null;
      }

      @Override
      public VirtualFile getSourceRootForFile(VirtualFile file) {
        for (SourceFolder f : entry.getSourceFolders()) {
          if (f.getFile() != null && VfsUtilCore.isAncestor(f.getFile(), file, false)) {
            return f.getFile();
          }
        }
        return null;
      }

      @Override
      public VirtualFile getContentRootForFile(VirtualFile file) {
        return isInContent(file) ? entry.getFile() : null;
      }

      @Override
      public boolean isInSourceContent(VirtualFile file) {
        return getSourceRootForFile(file) != null;
      }

      @Override
      public boolean isInTestSourceContent(VirtualFile file) {
        for (SourceFolder f : entry.getSourceFolders()) {
          if (f.isTestSource() && VfsUtilCore.isAncestor(f.getFile(), file, false)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public boolean isInContent(VirtualFile file) {
        return file != null && VfsUtilCore.isAncestor(entry.getFile(), file, false);
      }
    };
  }

  @Override
  public String toString() {
    return "Module " + getName();
  }
}
