/*
 * Starts a program held in a separate jar: it finds the jar's URL, picks the main class name,
 * loads that class through a CoverClassLoader over the jar and calls its static main with the
 * launcher's arguments. Each lookup prefers a system property (cover.jar.path, cover.main.class)
 * and falls back to a default, the cover-cli.jar next to the launcher or the manifest's
 * Main-Class. LauncherException failures print only their message, and other throwables get a full
 * dump. The process exits with 0 after main returns and 1 on any error.
 */
package com.zalviren.cover.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

public class Launcher {
  public static final String COVER_JAR_PATH_PROPERTY = "cover.jar.path";
  public static final String ENTRYPOINT_PROPERTY = "cover.main.class";

  public static void main(String[] args) {
    try {
      final URL coverJar = locateCoverJar();
      final String entryPoint = locateEntryPoint(coverJar);
      invokeMainMethod(coverJar, entryPoint, args);

      // Always cause abrupt termination of all other
      // potentially still running threads
      System.exit(0);
    } catch (LauncherException e) {
      // Catches the launcher specific exceptions
      System.err.println(e.getMessage());

      // Launcher errors already carry a readable message, so no stack trace is printed for them.
      System.exit(1);
    } catch (Throwable e) {
      // We log the exceptions that are probably not caught anywhere else
      dumpException(e, System.err);

      System.exit(1);
    }
  }

  /**
   * Prints the exception's class, then its message when present, then the stack trace, which
   * includes any causes.
   */
  public static void dumpException(Throwable e, PrintStream stream) {
    stream.printf("Unexpected exception of type %s!%n", e.getClass().getName());
    if (e.getMessage() != null) {
      stream.printf("  %s%n", e.getMessage());
    }

    e.printStackTrace(stream);
  }

  public static void invokeMainMethod(URL url, String className, String[] args) throws Throwable {
    try (CoverClassLoader loader = new CoverClassLoader(new URL[] {url})) {
      // Set before loading, so code in the jar that looks classes up through the context loader
      // sees the jar; the loader itself is closed when this method leaves.
      Thread.currentThread().setContextClassLoader(loader);

      final Class<?> mainClass;
      try {
        mainClass = loader.loadClass(className);
      } catch (ClassNotFoundException e1) {
        throw new LauncherException("Cannot find `%s' in `%s'!", className, url);
      }

      final Method main;
      try {
        // getMethod finds only public methods, so a non-public main is reported as missing.
        main = mainClass.getMethod("main", String[].class);
      } catch (NoSuchMethodException e) {
        throw new LauncherException("Cannot find main method in `%s'!", className);
      }

      if (!Modifier.isStatic(main.getModifiers())) {
        throw new LauncherException("Cannot find static main method in `%s'!", className);
      }

      try {
        main.invoke(null, new Object[] {args});
      } catch (IllegalAccessException e) {
        throw new LauncherException("The main method of `%s' is not accessible!", className);
      } catch (InvocationTargetException e) {
        // Unwraps the exception thrown inside the target main, so the caller reports that
        // exception rather than the reflection wrapper.
        throw e.getCause();
      }
    }
  }

  public static String locateEntryPoint(URL url) throws LauncherException {
    // Try to find the entry point as a system property
    final String explicitEntryPoint = System.getProperty(ENTRYPOINT_PROPERTY);
    if (explicitEntryPoint != null) {
      return explicitEntryPoint;
    }

    // Try to find it in the jar manifest
    try (InputStream stream = url.openStream();
        JarInputStream jarStream = new JarInputStream(stream)) {
      final var manifest = jarStream.getManifest();
      final String entryPoint =
          manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);

      if (entryPoint != null) {
        return entryPoint;
      }
    } catch (IOException e) {
      throw new LauncherException(
          "Reading the manifest of `%s' failed with a %s exception: %s",
          e,
          url,
          e.getClass().getName(),
          e.getMessage());
    }

    // We give up!
    throw new LauncherException(
        "%s is not set, and %s does not specify a main class in its manifest!",
        ENTRYPOINT_PROPERTY, url);
  }

  public static URL locateCoverJar() throws LauncherException {
    // Either take an explicit jar location from our system properties
    final String explicitCoverLocation = System.getProperty(COVER_JAR_PATH_PROPERTY);
    if (explicitCoverLocation == null) {
      // Otherwise, use our own jar location as a hint.
      return locateCoverJarUsingLauncherJarLocation(Launcher.class);
    }

    // Parse the given value as an URL or a file system path
    if (explicitCoverLocation.contains("file:") || explicitCoverLocation.contains("://")) {
      try {
        return new URL(explicitCoverLocation);
      } catch (MalformedURLException e) {
        throw new LauncherException(
            "`%s' cannot be interpreted as a URL: %s", explicitCoverLocation, e.getMessage());
      }
    }

    try {
      return new File(explicitCoverLocation).toURI().toURL();
    } catch (MalformedURLException e) {
      throw new LauncherException(
          "`%s' cannot be interpreted as a path", explicitCoverLocation);
    }
  }

  public static URL locateCoverJarUsingLauncherJarLocation(Class<?> clazz) throws LauncherException {
    final URL launcherLocationUrl = clazz.getProtectionDomain().getCodeSource().getLocation();

    try {
      // For a launcher at /opt/app/launcher.jar the inferred location is /opt/app/cover-cli.jar.
      // Paths.get accepts only URIs of an installed file system provider; others throw
      // IllegalArgumentException or FileSystemNotFoundException, which become a LauncherException
      // below.
      final Path launcherLocationPath = Paths.get(launcherLocationUrl.toURI());
      final Path launcherLocationParent = launcherLocationPath.getParent();

      // launcherLocationPath cannot be root
      assert launcherLocationParent != null
          : "Launcher jar cannot be the root directory";

      final Path coverLocation =
          launcherLocationParent.resolve("cover-cli.jar");
      if (!Files.exists(coverLocation)) {
        throw new LauncherException("Could not find cover in inferred location `%s'", coverLocation);
      }

      return coverLocation.toUri().toURL();
    } catch (MalformedURLException
        | URISyntaxException
        | IllegalArgumentException
        | FileSystemNotFoundException e) {
      throw new LauncherException(
          "Error manipulating `%s' as a URL: %s", e, launcherLocationUrl, e.getMessage());
    }
  }
}
