/*
 * Collects statistics while a tape reader walks a recorded trace, then prints them as fixed-width
 * tables to standard output. visitBegin resets every counter and seeds a zero count for each field
 * and method index known to the TraceIndex. visitInvoke and visitPutField then bump those counts
 * and classify the receiver, the return value, the arguments and the stored values. visitProgress
 * records the distance between successive progress positions as record sizes. visitEnd must come
 * last: it turns the gathered numbers into a record-size percentile table, a value-type table, a
 * field-put table and a method-invocation table.
 */
package com.zalviren.cover.ris.main;

import com.zalviren.cover.commons.reflect.FieldRef;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.ris.runtime.MemberIdentifier;
import com.zalviren.cover.ris.runtime.store.tape.TapeArray;
import com.zalviren.cover.ris.runtime.store.tape.TapeClass;
import com.zalviren.cover.ris.runtime.store.tape.TapeImmediate;
import com.zalviren.cover.ris.runtime.store.tape.TapeObject;
import com.zalviren.cover.ris.runtime.store.tape.TapeValue;
import com.zalviren.cover.ris.trace.print.ProgressVisitor;
import com.zalviren.cover.ris.trace.print.TraceIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class HistogramVisitor extends ProgressVisitor {
  /**
   * Resolves field and method indexes to names and supplies the member list seeded in visitBegin.
   */
  private final TraceIndex memberMap;
  private final Map<Integer, Integer> invocationCounts;
  private final Map<Integer, Integer> putCounts;
  /**
   * Keyed by the runtime class of each non-null immediate value, for example Integer or String.
   */
  private final Map<Class<?>, Integer> classCounts;
  private int arrayCount;
  private int classObjectCount;
  private int nullCount;
  private int objectCount;
  /**
   * Distance in tape positions between consecutive progress callbacks, one entry per interval;
   * visitEnd sorts it in place.
   */
  private List<Integer> recordSizes;
  /**
   * Tape position of the previous progress callback, or -1 before the first one.
   */
  private long lastProgress;

  public HistogramVisitor(TraceIndex memberMap) {
    this.memberMap = memberMap;
    invocationCounts = new LinkedHashMap<>();
    putCounts = new LinkedHashMap<>();
    classCounts = new LinkedHashMap<>();
    recordSizes = new ArrayList<>();
  }

  @Override
  public void visitBegin(long tapeSize) {
    super.visitBegin(tapeSize);
    // Clearing here lets one visitor read several tapes, each starting from empty counts.
    invocationCounts.clear();
    putCounts.clear();
    classCounts.clear();
    recordSizes.clear();
    // Start every known field and method index at zero.
    for (MemberIdentifier member : memberMap.getMembers()) {
      // Fields go to putCounts and every other kind goes to invocationCounts, so the two maps
      // split the members by index.
      if (member.kind.isField()) {
        putCounts.put(member.index, 0);
      } else {
        invocationCounts.put(member.index, 0);
      }
    }
    arrayCount = 0;
    classObjectCount = 0;
    nullCount = 0;
    objectCount = 0;
    lastProgress = -1;
  }

  public void visitEnd() {
    // With no recorded intervals the percentile table is skipped entirely, which also avoids
    // indexing an empty list.
    if (!recordSizes.isEmpty()) {
      Collections.sort(recordSizes);
      int count = recordSizes.size();
      Map<String, Integer> table = new LinkedHashMap<>();
      table.put("min", recordSizes.get(0));
      table.put("max", recordSizes.get(count - 1));
      // Each percentile takes the element at floor(count * p) of the sorted list. With 10 sizes
      // the 10th percentile is index 1, the median is index 5 and the 99.99th is index 9, so the
      // index stays below count for every p under 1.
      table.put("10th-percentile", recordSizes.get((int) (count * 0.1)));
      table.put("50th-percentile (median)", recordSizes.get((int) (count * 0.5)));
      table.put("80th-percentile", recordSizes.get((int) (count * 0.8)));
      table.put("90th-percentile", recordSizes.get((int) (count * 0.9)));
      table.put("95th-percentile", recordSizes.get((int) (count * 0.95)));
      table.put("99th-percentile", recordSizes.get((int) (count * 0.99)));
      table.put("99.9th-percentile", recordSizes.get((int) (count * 0.999)));
      table.put("99.99th-percentile", recordSizes.get((int) (count * 0.9999)));
      long sum = 0;
      for (int size : recordSizes) {
        sum += size;
      }
      // Summing in a long keeps the total from overflowing before integer division truncates the
      // mean; sizes 3 and 4 average to 3.
      int average = (int) (sum / recordSizes.size());
      table.put("average", average);
      System.out.println("=========== ====================================");
      System.out.println("Record size Percentile or other");
      System.out.println("=========== ====================================");
      printTable(table);
      System.out.println("=========== ====================================");
      System.out.println();
    }

    // Keys mix Class objects and strings; printTable prints each key with its string form, so
    // Class keys appear through Class.toString.
    Map<Object, Integer> classTable = new LinkedHashMap<>();
    classTable.putAll(classCounts);
    classTable.put("arrays", arrayCount);
    classTable.put(Class.class, classObjectCount);
    classTable.put("nulls", nullCount);
    // Tape objects counted by countValue appear under this label.
    classTable.put("oids", objectCount);
    System.out.println("=========== ====================================");
    System.out.println("Count       Type");
    System.out.println("=========== ====================================");
    printTable(classTable);
    System.out.println("=========== ====================================");
    System.out.println();

    printFieldPuts();
    printMethodInvocations();
  }

  private void printFieldPuts() {
    // Map writes per field.
    Map<String, Integer> map = new LinkedHashMap<>();
    for (Map.Entry<Integer, Integer> entry : putCounts.entrySet()) {
      FieldRef field = memberMap.getField(entry.getKey());
      // Every key in putCounts came from a field member in visitBegin, so the index is expected to
      // resolve.
      assert field != null : "Expected non-null field";
      String name = field.getClassName() + "." + field.getFieldName();
      int put = entry.getValue();
      // Only fields written at least once get their own row.
      if (put > 0) {
        map.put(name, put);
      }
    }
    // All other fields we have never seen put.
    int other = putCounts.size() - map.size();
    // The remainder counts fields with zero puts. With 5 known fields of which 2 were written, the
    // row reads (all other 3 fields) with count 0, so it sorts below every listed field.
    map.put(String.format("(all other %d fields)", other), 0);

    System.out.println("=========== ====================================");
    System.out.println("Puts        Field");
    System.out.println("=========== ====================================");
    printTable(map);
    System.out.println("=========== ====================================");
    System.out.println();
  }

  private void printMethodInvocations() {
    Map<String, Integer> map = new LinkedHashMap<>();
    for (Map.Entry<Integer, Integer> entry : invocationCounts.entrySet()) {
      Member method = memberMap.getMethod(entry.getKey());
      assert method != null : "Expected non-null method";
      // The descriptor follows the name directly, so overloads get distinct rows.
      String name = method.className + "." + method.name + method.descriptor;
      int invocations = entry.getValue();
      if (invocations > 0) {
        map.put(name, invocations);
      }
    }
    // All other methods we have never seen invoked.
    int other = invocationCounts.size() - map.size();
    map.put(String.format("(all other %d methods)", other), 0);

    System.out.println("=========== ====================================");
    System.out.println("Invocations Method");
    System.out.println("=========== ====================================");
    printTable(map);
    System.out.println("=========== ====================================");
    System.out.println();
  }

  private static void printTable(Map<?, Integer> map) {
    // Rows sort by descending count, and the stream sort is stable, so equal counts keep the map's
    // insertion order. Each count is right-aligned in 11 columns to match the header rules.
    map.entrySet()
        .stream()
        .sorted((e1, e2) -> e2.getValue() - e1.getValue())
        .forEach(entry -> System.out.printf("%11d %s%n", entry.getValue(), entry.getKey()));
  }

  public void visitInvoke(
      int frame,
      long instruction,
      long returnInstruction,
      int method,
      int returnType,
      TapeValue returnValue,
      @Nullable TapeObject instance,
      TapeValue[] arguments) {
    // A missing instance is tallied under nulls.
    countObject(instance);
    // The method index must have been seeded in visitBegin; for an unseeded index get returns null
    // and unboxing it throws.
    invocationCounts.put(method, invocationCounts.get(method) + 1);
    countValue(returnValue);
    // Every argument is classified, and arrays are counted element by element.
    for (TapeValue value : arguments) {
      countValue(value);
    }
  }

  public void visitPutField(
      int frame,
      long instruction,
      long returnInstruction,
      int field,
      @Nullable TapeObject instance,
      TapeValue value) {
    countObject(instance);
    putCounts.put(field, putCounts.get(field) + 1);
    countValue(value);
  }

  @Override
  public void visitProgress(long tapePosition, int instructionId) {
    super.visitProgress(tapePosition, instructionId);
    // The first callback only anchors the position and sizes start from the second, so positions
    // 100, 140 and 200 record sizes 40 and 60.
    if (lastProgress < 0) {
      lastProgress = tapePosition;
      return;
    }

    // The difference is narrowed to int.
    int recordSize = (int) (tapePosition - lastProgress);
    lastProgress = tapePosition;
    recordSizes.add(recordSize);
  }

  private void countObject(@Nullable TapeObject object) {
    if (object == null) {
      nullCount++;
      return;
    }
    // Non-null receivers are counted like any other tape value.
    countValue(object);
  }

  private void countValue(TapeValue value) {
    // Each value lands in exactly one bucket: objects, immediates by runtime class or as null,
    // class references, or arrays.
    if (value instanceof TapeObject) {
      objectCount++;
      return;
    }
    if (value instanceof TapeImmediate) {
      Object immediate = ((TapeImmediate) value).value;
      if (immediate == null) {
        nullCount++;
        return;
      }
      Class<?> cls = immediate.getClass();
      Integer count = classCounts.get(cls);
      // The first sighting of a class starts its count at zero.
      if (count == null) {
        count = 0;
      }
      classCounts.put(cls, count + 1);
      return;
    }
    if (value instanceof TapeClass) {
      classObjectCount++;
      return;
    }

    assert value instanceof TapeArray
        : String
        .format("Expected value of type TapeArray but got %s", value.getClass().getName());

    // Elements are counted recursively, so nested arrays and their contents all add to the tables,
    // and each array itself adds one to arrayCount.
    for (TapeValue element : ((TapeArray) value).elements) {
      countValue(element);
    }
    arrayCount++;
  }
}
