package com.zalviren.cover.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

  /** The program that the launcher starts from a jar: it hands its arguments and loader back. */
  public static class Program {
    public static void main(String[] args) {
      System.getProperties().put("launcher.test.args", String.join(",", args));
      System.getProperties().put("launcher.test.loader", Program.class.getClassLoader());
    }
  }

  @TempDir Path dir;

  @AfterEach
  void clearProperties() {
    System.clearProperty(Launcher.ENTRYPOINT_PROPERTY);
    System.clearProperty(Launcher.COVER_JAR_PATH_PROPERTY);
    System.getProperties().remove("launcher.test.args");
    System.getProperties().remove("launcher.test.loader");
  }

  private URL jar(String mainClass) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (mainClass != null) {
      manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
    }
    Path path = dir.resolve("cover-cli.jar");
    String entry = Program.class.getName().replace('.', '/') + ".class";
    try (OutputStream out = Files.newOutputStream(path);
        JarOutputStream jar = new JarOutputStream(out, manifest);
        InputStream in = Program.class.getClassLoader().getResourceAsStream(entry)) {
      jar.putNextEntry(new JarEntry(entry));
      in.transferTo(jar);
    }
    return path.toUri().toURL();
  }

  @Test
  void runsTheManifestMainOfTheNamedJarInItsOwnLoader() throws Throwable {
    System.setProperty(Launcher.COVER_JAR_PATH_PROPERTY, dir.resolve("cover-cli.jar").toString());
    jar(Program.class.getName());

    URL coverJar = Launcher.locateCoverJar();
    Launcher.invokeMainMethod(coverJar, Launcher.locateEntryPoint(coverJar), new String[] {"a", "b"});

    assertEquals("a,b", System.getProperties().get("launcher.test.args"));
    Object loader = System.getProperties().get("launcher.test.loader");
    assertTrue(loader instanceof CoverClassLoader);
    assertNotSame(Program.class.getClassLoader(), loader);
  }

  @Test
  void theEntryPointPropertyWinsOverTheManifest() throws Exception {
    URL url = jar(Program.class.getName());
    System.setProperty(Launcher.ENTRYPOINT_PROPERTY, "org.example.Other");

    assertEquals("org.example.Other", Launcher.locateEntryPoint(url));
  }

  @Test
  void noPropertyAndNoMainClassIsALauncherError() throws Exception {
    URL url = jar(null);

    LauncherException e = assertThrows(LauncherException.class, () -> Launcher.locateEntryPoint(url));
    assertTrue(e.getMessage().contains("does not specify a main class"), e.getMessage());
  }

  @Test
  void aMissingMainClassIsALauncherError() throws Exception {
    URL url = jar(null);

    LauncherException e =
        assertThrows(
            LauncherException.class,
            () -> Launcher.invokeMainMethod(url, "org.example.Missing", new String[0]));
    assertEquals("Cannot find `org.example.Missing' in `" + url + "'!", e.getMessage());
  }
}
