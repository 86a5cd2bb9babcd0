/*
 * Stand-in for the IntelliJ platform's com.intellij.task.ProjectTaskManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.task;

import com.intellij.host.HostModule;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

/** Builds modules: compiles their sources (not tests) into target/classes with the JDK's compiler. */
public class ProjectTaskManager {
  public ProjectTaskManager(Project project) {
  }

  public static ProjectTaskManager getInstance(Project project) {
    return project.getService(ProjectTaskManager.class);
  }

  /** The outcome of a build. */
  public interface Result {
    boolean hasErrors();

    boolean isAborted();
  }

  /** Compiles the modules' sources on a pooled thread. */
  public Promise<Result> build(Module... modules) {
    AsyncPromise<Result> promise = new AsyncPromise<>();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      boolean errors = false;
      for (Module m : modules) {
        errors |= !compile(m);
      }
      final boolean failed = errors;
      promise.setResult(new Result() {
        @Override
        public boolean hasErrors() {
          return failed;
        }

        @Override
        public boolean isAborted() {
          return false;
        }
      });
    });
    return promise;
  }

  private static boolean compile(Module module) {
    List<String> sources = new ArrayList<>();
    for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots(false)) {
      try (Stream<Path> s = Files.walk(root.toNioPath())) {
        sources.addAll(s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
      } catch (IOException e) {
        return false;
      }
    }
    Path out = module.getProject().getBasePath() == null ? null
        : Path.of(module.getProject().getBasePath(), "target", "classes");
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (out == null || javac == null) {
      return false;
    }
    try {
      Files.createDirectories(out);
    } catch (IOException e) {
      return false;
    }
    if (sources.isEmpty()) {
      return true;
    }
    List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-g"));
    String cp = ((HostModule) module).getClassPath().stream().map(Path::toString)
        .collect(Collectors.joining(File.pathSeparator));
    if (!cp.isEmpty()) {
      args.add("-cp");
      args.add(cp);
    }
    args.addAll(sources);
    return javac.run(null, null, null, args.toArray(new String[0])) == 0;
  }
}
