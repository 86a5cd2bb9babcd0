package com.zalviren.cover.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoverConfigTest {

  @TempDir
  Path base;

  @Test
  void systemPropertyNamesTheJar() throws Exception {
    Path jar = Files.createFile(base.resolve("from-system.jar"));
    System.setProperty("cover.system.jar", jar.toString());
    try {
      assertEquals(jar.toUri(), CoverConfig.resolvePath("cover.system.jar", base));
    } finally {
      System.clearProperty("cover.system.jar");
    }
  }

  @Test
  void propertiesFileNamesTheJarBesideTheBase() throws Exception {
    Path jar = Files.createFile(base.resolve("from-properties.jar"));
    assertEquals(jar.toUri(), CoverConfig.resolvePath("cover.test.jar", base));
  }

  @Test
  void missingJarFails() {
    assertThrows(IllegalArgumentException.class, () -> CoverConfig.resolvePath("cover.test.jar", base));
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> CoverConfig.resolveUri("no-such.jar", CoverConfigTest.class));
    // The message names the folder the jar was looked for in: the one holding the test classes.
    Path classes = Path.of(CoverConfigTest.class.getProtectionDomain().getCodeSource().getLocation().getPath());
    assertTrue(e.getMessage().contains("'" + classes.getParent() + "' for 'no-such.jar'"), e.getMessage());
  }
}
