package com.zalviren.cover.ris.output.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.ris.SampleRecording;
import com.zalviren.cover.ris.main.TraceHistogram;
import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.runtime.trace.BinaryFileReader;
import com.zalviren.cover.ris.runtime.trace.RecordingDirectory;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trace CLI's print-members, print-trace and print-trace-histogram, as its Main runs them,
 * over a sample recorded with the agent.
 */
class TraceOutputTest {

  @TempDir static Path dir;

  private static RecordingDirectory trace;

  @BeforeAll
  static void recordSample() throws Exception {
    trace = new TraceRoot(SampleRecording.record(dir)).openSelectedTrace();
  }

  private static void assertContains(String text, String part) {
    assertTrue(text.contains(part), () -> "expected '" + part + "' in:\n" + text);
  }

  @Test
  void theIndexHoldsTheMembersAndTheirHits() throws Exception {
    TraceIndex index = new TraceIndex(trace);
    TraceMember add = index.entries().stream()
        .filter(m -> m.className.equals("sample.Shop") && m.methodName.equals("add"))
        .findFirst().orElseThrow();
    assertEquals(2, index.callCount(add.id));
    assertEquals("add", index.method(add.id).methodName);
    assertEquals(index.entries().size(), index.methods().size() + index.fields().size());
    assertTrue(index.calledMethods().contains(index.method(add.id)));
  }

  @Test
  void printTracePrintsEveryRecord() throws Exception {
    StringWriter out = new StringWriter();
    TraceWriter.write(trace, out);
    String text = out.toString();
    assertContains(text, ".add(\"apple\", 3)");
    assertContains(text, "4 = sample.Shop.discount(8, 0.5)");
    assertContains(text, "sample.Shop.discount(1, -1.0): throws x");
    assertContains(text, "*** end of trace");
  }

  @Test
  void printTraceHistogramCountsTheInvocations() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try (TapeFileReader reader = trace.openTape(new TraceHistogram(new TraceIndex(trace)))) {
      reader.readTape();
    } finally {
      System.setOut(stdout);
    }
    String text = buffer.toString(StandardCharsets.UTF_8);
    assertTrue(text.matches("(?s).*\\n +2 sample\\.Shop\\.add\\(Ljava/lang/String;I\\)Lsample/Shop;\\n.*"),
        text);
    assertContains(text, "Record size Percentile or other");
  }

  /** A recorded string longer than the reader's buffer is read back whole. */
  @Test
  void aStringLongerThanTheReadBufferIsReadWhole() throws Exception {
    String text = "x".repeat(10000);
    ByteBuffer bytes = ByteBuffer.allocate(Short.BYTES + text.length());
    bytes.putShort((short) text.length()).put(text.getBytes(StandardCharsets.UTF_8));
    Path file = Files.write(dir.resolve("long-string.bin"), bytes.array());
    try (BinaryFileReader reader = new BinaryFileReader(file.toFile())) {
      assertEquals(text, reader.readShortString());
    }
  }
}
