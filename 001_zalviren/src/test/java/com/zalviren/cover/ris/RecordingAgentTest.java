package com.zalviren.cover.ris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.runtime.errors.TapeFormatException;
import com.zalviren.cover.ris.runtime.trace.HitsReader;
import com.zalviren.cover.ris.runtime.trace.MemberReader;
import com.zalviren.cover.ris.runtime.trace.Recording;
import com.zalviren.cover.ris.runtime.trace.RecordingDirectory;
import com.zalviren.cover.ris.runtime.trace.TraceRoot;
import com.zalviren.cover.ris.runtime.trace.tape.ObjectIdRecord;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.ris.runtime.trace.tape.TapeVisitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingAgentTest {

  @TempDir static Path dir;

  private static RecordingDirectory trace;

  @BeforeAll
  static void recordSample() throws Exception {
    trace = new TraceRoot(SampleRecording.record(dir)).openSelectedTrace();
  }

  @Test
  void aProgramRunWithTheAgentLeavesATraceThatReadsBack() throws Exception {

    Recording.RecordingHeader header = trace.readHeader();
    assertEquals("sample", header.target);

    Map<Integer, TraceMember> members = new LinkedHashMap<>();
    try (MemberReader reader = trace.openMemberReader()) {
      for (TraceMember member : reader) {
        members.put(member.id, member);
      }
    }
    Map<String, Integer> hits = new LinkedHashMap<>();
    try (HitsReader reader = trace.openHits()) {
      for (HitsReader.Hit hit : reader) {
        hits.put(members.get(hit.index).methodName, hit.count);
      }
    }
    assertEquals(2, hits.get("add"));
    assertEquals(1, hits.get("main"));

    List<String> records = new ArrayList<>();
    try (TapeFileReader reader = trace.openTape(new TapeVisitor() {
      @Override
      public void begin(long tapeLength) {}

      @Override
      public void finish() {}

      @Override
      public void visitRecord(int threadId, long begin, long end, int memberId, int flags,
          TapeValue returned, ObjectIdRecord self, TapeValue[] arguments) {
        TraceMember member = members.get(memberId);
        if (member.className.equals("sample.Shop")) {
          records.add(String.format("%s %s%s %s%s", member.methodName,
              (flags & 0x80) != 0 ? "throws " : "", returned, self == null ? "static" : "on " + self + " ",
              Arrays.toString(arguments)));
        }
      }

      @Override
      public void visitFieldRecord(int threadId, long begin, long end, int memberId,
          ObjectIdRecord target, TapeValue value) {}

      @Override
      public void visitEntry(long position, int entriesVisited) {}
    })) {
      reader.readTape();
    }

    // add returns this: the returned object id is the one the call was made on.
    String add = records.stream().filter(r -> r.startsWith("add ")).findFirst().orElseThrow();
    String[] parts = add.split(" ");
    assertEquals(parts[1], parts[3], add);
    assertTrue(add.endsWith("[\"apple\", 3]"), add);
    assertTrue(records.contains("total 8 on " + parts[1] + " []"), records.toString());
    assertTrue(records.contains("discount 4 static[8, 0.5]"), records.toString());
    assertTrue(records.stream().anyMatch(r -> r.startsWith("discount throws x")), records.toString());
  }

  @Test
  void aTapeCutShortStopsAtTheRecordWhereItEnds() throws Exception {
    Path cut = dir.resolve("cut/tape");
    Files.createDirectories(cut.getParent());
    byte[] tape = Files.readAllBytes(trace.tapePath());
    // Cut inside the second record: the first reads back, the second is reported.
    int firstRecordEnd = firstRecordLength();
    Files.write(cut, Arrays.copyOf(tape, firstRecordEnd + 10));
    List<Integer> read = new ArrayList<>();
    TapeFormatException e;
    try (TapeFileReader reader = new TapeFileReader(cut.toFile(), new CountingVisitor(read))) {
      e = assertThrows(TapeFormatException.class, reader::readTape);
    }
    assertEquals(1, read.size());
    assertEquals(1, e.recordIndex);
    assertEquals(firstRecordEnd + 10, e.totalBytes);
  }

  /** The length of the first record of the recorded tape. */
  private static int firstRecordLength() throws Exception {
    List<Long> positions = new ArrayList<>();
    try (TapeFileReader reader = trace.openTape(new CountingVisitor(new ArrayList<>()) {
      @Override
      public void visitEntry(long position, int entriesVisited) {
        positions.add(position);
      }
    })) {
      reader.readTape();
    }
    return positions.get(1).intValue();
  }

  /** Collects the member id of every record read. */
  private static class CountingVisitor implements TapeVisitor {
    private final List<Integer> read;

    CountingVisitor(List<Integer> read) {
      this.read = read;
    }

    @Override
    public void begin(long tapeLength) {}

    @Override
    public void finish() {}

    @Override
    public void visitRecord(int threadId, long begin, long end, int memberId, int flags,
        TapeValue returned, ObjectIdRecord self, TapeValue[] arguments) {
      read.add(memberId);
    }

    @Override
    public void visitFieldRecord(int threadId, long begin, long end, int memberId,
        ObjectIdRecord target, TapeValue value) {
      read.add(memberId);
    }

    @Override
    public void visitEntry(long position, int entriesVisited) {}
  }
}
