package com.zalviren.cover.ris.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.ris.SampleRecording;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trace-inspection CLI's commands that go through its Main alone (print-trace and
 * print-trace-histogram are in TraceOutputTest), over a sample recorded with the agent.
 */
class MainTest {

  @TempDir static Path dir;

  private static TraceRoot root;

  @BeforeAll
  static void recordSample() throws Exception {
    root = new TraceRoot(SampleRecording.record(dir));
  }

  private static String run(String command) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      Main.run(root, command);
    } finally {
      System.out.flush();
      System.setOut(out);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }

  private static void assertContains(String text, String part) {
    assertTrue(text.contains(part), () -> "expected '" + part + "' in:\n" + text);
  }

  @Test
  void printMembersListsTheMembersWithTheirHits() throws Exception {
    String text = run("print-members");
    assertContains(text, "targeting 'sample'");
    assertTrue(text.matches("(?s).*kind method, static 0, hits 2, class sample\\.Shop +method add .*"),
        text);
    assertContains(text, "Total: ");
  }

  @Test
  void printTraceIndexPrintsTheCallTree() throws Exception {
    String text = run("print-trace-index");
    // main is a root, the calls it made are one level down.
    assertTrue(text.matches("(?s).* 0 null = sample\\.Shop\\.main\\(\\[\\]\\).*"), text);
    assertTrue(text.matches("(?s).* 1 \\| 4 = sample\\.Shop\\.discount\\(8, 0\\.5\\).*"), text);
    assertContains(text, "Static final fields");
  }

  @Test
  void loadKnownMethodsResolvesTheTraceMethodsFromTheClassPath() throws Exception {
    // The program's classes are on the tool's class path, and the trace root comes from
    // COVER_REC_DIR, as in the README's command.
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    String classPath = System.getProperty("java.class.path") + File.pathSeparator + dir.resolve("classes");
    ProcessBuilder builder =
        new ProcessBuilder(java, "-cp", classPath, Main.class.getName(), "load-known-methods");
    builder.environment().put("COVER_REC_DIR", dir.resolve("rec").toString());
    builder.redirectErrorStream(true);
    Process process = builder.start();
    String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue(), text);
    assertContains(text, "method     'sample.Shop.discount:(ID)I'");
    assertContains(text, "executable 'public static int sample.Shop.discount(int,double)'");
    // The recorded fields (Shop.total) are no methods to load.
    assertFalse(text.contains("Unable to load method"), text);
    assertContains(text, "Terminating normally");
  }

  @Test
  void theUsageListsTheCommandsThatRun() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      Main.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String usage = buffer.toString(StandardCharsets.UTF_8);
    assertContains(usage, "Usage: Main print-members");
    for (String line : usage.split("\\R")) {
      String command = line.replace("Usage: Main ", "");
      assertFalse(run(command).contains("Invalid command"), command);
    }
  }

  @Test
  void aTraceRootWithoutTracesIsReported() {
    FileNotFoundException e =
        assertThrows(FileNotFoundException.class,
            () -> Main.run(new TraceRoot(dir.resolve("none")), "print-trace"));
    assertTrue(e.getMessage().contains("Could not find the specified trace root directory"));
  }
}
