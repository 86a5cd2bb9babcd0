/*
 * Part of the IntelliJ platform stand-in (host program, served by no registry): an open project,
 * a folder of Java sources with its class path, as one module.
 */
package com.intellij.host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A project: its folder, its one module and its project-level services. */
public class HostProject implements Project {
  private final Path base;
  private final HostModule module;
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
  private volatile boolean disposed;

  /** Opens the folder; its sources are src/main/java (or the folder), tests src/test/java. */
  public HostProject(Path base, List<Path> classPath) {
    this.base = base.toAbsolutePath().normalize();
    this.module = new HostModule(this, classPath);
    services.put(ModuleManager.class, new ModuleManager() {
      @Override
      public Module[] getModules() {
        return new Module[] {module};
      }
    });
    services.put(ProjectRootManager.class, new ProjectRootManager() {
      @Override
      public ProjectFileIndex getFileIndex() {
        return module.fileIndex();
      }

      @Override
      public Sdk getProjectSdk() {
        return HostModule.RUNNING_JDK;
      }

      @Override
      protected Project getProject() {
        return HostProject.this;
      }
    });
    ProjectManager.getInstance().projectOpened(this);
  }

  public HostModule getModule() {
    return module;
  }

  public Path getBase() {
    return base;
  }

  @Override
  public String getName() {
    return base.getFileName().toString();
  }

  @Override
  public String getBasePath() {
    return base.toString();
  }

  @Override
  public VirtualFile getBaseDir() {
    return new VirtualFile(base);
  }

  public String getProjectFilePath() {
    return base.resolve(".idea").resolve("misc.xml").toString();
  }

  public String getLocationHash() {
    return getName() + Integer.toHexString(base.hashCode());
  }

  @Override
  public boolean isOpen() {
    return !disposed;
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getService(Class<T> serviceClass) {
    if (disposed) {
      throw new com.intellij.serviceContainer.AlreadyDisposedException("project " + getName() + " is closed");
    }
    Object s = services.get(serviceClass);
    if (s == null) {
      synchronized (services) {
        s = services.get(serviceClass);
        if (s == null) {
          s = ((HostApplication) ApplicationManager.getApplication()).create(serviceClass, this);
          services.put(serviceClass, s);
        }
      }
    }
    return (T) s;
  }

  /** Sets the instance of a project service (the host's own services). */
  public <T> void putService(Class<T> serviceClass, T instance) {
    services.put(serviceClass, instance);
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  public void close() {
    disposed = true;
    ProjectManager.getInstance().projectClosed(this);
  }

  @Override
  public String toString() {
    return "Project " + getName();
  }
}
