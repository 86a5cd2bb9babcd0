/*
 * Finds Java executables and Java home directories on disk. findJava and findJavac try fixed
 * relative paths under a base directory in order and return the first that exists. javacCandidates
 * lists the same javac paths without checking them. fromEnvironment and fromJavaHome supply base
 * directories from an environment variable or the running JVM's home.
 */
package com.zalviren.cover.commons.system;

import com.zalviren.cover.utils.Configuration2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;

public final class JavaHomeLocator {
  /**
   * Order sets priority: plain bin, then Windows .exe, then a jbr runtime in its plain, Windows or
   * Contents/Home layout.
   */
  private static final String[] javaExecutables = { "bin/java", "bin/java.exe", "jbr/bin/java", "jbr/bin/java.exe","jbr/Contents/Home/bin/java" };
  private static final String[] javacExecutables = { "bin/javac", "bin/javac.exe", "jbr/bin/javac", "jbr/bin/javac.exe","jbr/Contents/Home/bin/javac" };

  public static Optional<Path> findJava(Path basePath) {
      for (String possibleJavaPath : javaExecutables) {
        Path javaPath = basePath.resolve(possibleJavaPath);
        if (Files.exists(javaPath)) {
          return Optional.of(javaPath);
        }
      }
    return Optional.empty();
  }

  public static Optional<Path> findJavac(Path basePath) {
    for (String possibleJavacPath : javacExecutables) {
      Path javacPath = basePath.resolve(possibleJavacPath);
      if (Files.exists(javacPath)) {
        return Optional.of(javacPath);
      }
    }
    return Optional.empty();
  }

  /**
   * Returns all five resolved paths in array order, whether or not they exist.
   */
  public static List<Path> javacCandidates(Path basePath) {
    return
      Stream.of(javacExecutables)
        .map(basePath::resolve)
        .collect(Collectors.toList());
  }


  public static Optional<Path> fromEnvironment() {
    // Only an unset variable gives empty; the path is not checked for existence.
    String maybeJavaHomePath = System.getenv(Configuration2.javaHomeEnvvar);
    if (maybeJavaHomePath == null) {
      return Optional.empty();
    }

    return Optional.of(Paths.get(maybeJavaHomePath));
  }

  public static Optional<Path> fromJavaHome() {
    Path maybeJavaHomePath = SystemUtils.getJavaHome().toPath();
    if (maybeJavaHomePath == null) {
      return Optional.empty();
    }

    // Path.endsWith compares the last name element, so /opt/jdk/jre maps to /opt/jdk.
    if (maybeJavaHomePath.endsWith("jre")) {
      return Optional.of(maybeJavaHomePath.getParent());
    }

    return Optional.of(maybeJavaHomePath);
  }
}
