/*
 * Collects statistics while a trace tape is read and prints them as tables at the end. begin
 * resets every counter and seeds a zero hit count for each index entry. The visit callbacks count
 * method calls, field puts, value kinds and the gaps between entry positions. finish prints
 * record-size percentiles, counts per value type, then the field and method tables, each sorted by
 * count with the highest first.
 */
package com.zalviren.cover.ris.main;

import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.output.text.ProgressTracker;
import com.zalviren.cover.ris.output.text.TraceIndex;
import com.zalviren.cover.ris.runtime.TraceMember;
import com.zalviren.cover.ris.runtime.trace.tape.ArrayRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ClassRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ObjectIdRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ObjectRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Prints histograms of record sizes, value types, field puts and method invocations. */
public class TraceHistogram extends ProgressTracker {

  private final TraceIndex index;
  /**
   * Keyed by member id and seeded in begin with every index entry, so the entries keep index order
   * before sorting and members with zero hits can be counted as skipped.
   */
  private final Map<Integer, Integer> methodHits;
  private final Map<Integer, Integer> fieldHits;
  /**
   * Counts ObjectRecord values by the runtime class of the wrapped object; a wrapped null goes to
   * nullCount instead.
   */
  private final Map<Class<?>, Integer> classCounts;
  private int arrayCount;
  private int classValueCount;
  private int nullCount;
  private int oidCount;
  /**
   * Byte distance between each pair of consecutive entry positions; finish sorts the list in
   * place.
   */
  private List<Integer> recordSizes;
  /**
   * -1 means no entry has been seen yet.
   */
  private long lastPosition;

  public TraceHistogram(TraceIndex index) {
    this.index = index;
    this.methodHits = new LinkedHashMap<Integer, Integer>();
    this.fieldHits = new LinkedHashMap<Integer, Integer>();
    this.classCounts = new LinkedHashMap<Class<?>, Integer>();
    this.recordSizes = new ArrayList<Integer>();
  }

  @Override
  public final void begin(long tapeLength) {
    super.begin(tapeLength);
    methodHits.clear();
    fieldHits.clear();
    classCounts.clear();
    recordSizes.clear();
    // Every entry starts at zero here; the visit methods add one to the stored value, so an id
    // that was never seeded would unbox null and throw a NullPointerException.
    for (TraceMember member : index.entries()) {
      if (member.kind.isField()) {
        fieldHits.put(member.id, 0);
      } else {
        methodHits.put(member.id, 0);
      }
    }
    arrayCount = 0;
    classValueCount = 0;
    nullCount = 0;
    oidCount = 0;
    lastPosition = -1;
  }

  @Override
  public final void finish() {
    // With no measured sizes, which happens with fewer than two entries, the size table is
    // skipped, since get(0) would fail on an empty list.
    if (!recordSizes.isEmpty()) {
      Collections.sort(recordSizes);
      int count = recordSizes.size();
      Map<String, Integer> map = new LinkedHashMap();
      map.put("min", recordSizes.get(0));
      map.put("max", recordSizes.get(count - 1));
      // Percentiles index the sorted list at floor(count * p). With 10 sizes the 10th percentile
      // is index 1 and the median is index 5, while the 99th to 99.99th all land on index 9, the
      // maximum. The index stays below count because p < 1.
      map.put("10th-percentile", recordSizes.get((int) (count * 0.1)));
      map.put("50th-percentile (median)", recordSizes.get((int) (count * 0.5)));
      map.put("80th-percentile", recordSizes.get((int) (count * 0.8)));
      map.put("90th-percentile", recordSizes.get((int) (count * 0.9)));
      map.put("95th-percentile", recordSizes.get((int) (count * 0.95)));
      map.put("99th-percentile", recordSizes.get((int) (count * 0.99)));
      map.put("99.9th-percentile", recordSizes.get((int) (count * 0.999)));
      map.put("99.99th-percentile", recordSizes.get((int) (count * 0.9999)));
      long sum = 0;
      for (Integer size : recordSizes) {
        sum += size;
      }
      // The sum is a long so that many sizes cannot overflow, and the quotient is truncated: sizes
      // 3 and 4 give an average of 3.
      map.put("average", (int) (sum / recordSizes.size()));
      System.out.println("=========== ====================================");
      System.out.println("Record size Percentile or other");
      System.out.println("=========== ====================================");
      printTable(map);
      System.out.println("=========== ====================================");
      System.out.println();
    }

    // Mixes Class keys with String labels; Class keys print through Class.toString, such as "class
    // java.lang.String", and the Class.class key holds the count of ClassRecord values.
    Map<Object, Integer> map = new LinkedHashMap();
    map.putAll(classCounts);
    map.put("arrays", arrayCount);
    map.put(Class.class, classValueCount);
    map.put("nulls", nullCount);
    map.put("oids", oidCount);
    System.out.println("=========== ====================================");
    System.out.println("Count       Type");
    System.out.println("=========== ====================================");
    printTable(map);
    System.out.println("=========== ====================================");
    System.out.println();

    reportFields();
    reportMethods();
  }

  private void reportFields() {
    Map<String, Integer> map = new LinkedHashMap();
    for (Map.Entry<Integer, Integer> entry : fieldHits.entrySet()) {
      FieldReference field = index.field(entry.getKey());
      assert field != null : "Expected non-null field";

      String name = field.getClassName() + "." + field.getFieldName();
      int count = entry.getValue();
      if (count > 0) {
        map.put(name, count);
      }
    }

    // Computed before the label is added, so it counts the fields with no puts. The label carries
    // count 0 and, after the descending sort, prints below every listed field, because those all
    // have counts above 0.
    int skipped = fieldHits.size() - map.size();
    map.put(String.format("(all other %d fields)", skipped), 0);

    System.out.println("=========== ====================================");
    System.out.println("Puts        Field");
    System.out.println("=========== ====================================");
    printTable(map);
    System.out.println("=========== ====================================");
    System.out.println();
  }

  private void reportMethods() {
    Map<String, Integer> map = new LinkedHashMap();
    for (Map.Entry<Integer, Integer> entry : methodHits.entrySet()) {
      MethodSignature method = index.method(entry.getKey());
      assert method != null : "Expected non-null method";

      String name = method.className + "." + method.methodName + method.descriptor;
      int count = entry.getValue();
      if (count > 0) {
        map.put(name, count);
      }
    }

    // Same scheme as for fields: the number of methods never invoked, shown last with count 0.
    int skipped = methodHits.size() - map.size();
    map.put(String.format("(all other %d methods)", skipped), 0);

    System.out.println("=========== ====================================");
    System.out.println("Invocations Method");
    System.out.println("=========== ====================================");
    printTable(map);
    System.out.println("=========== ====================================");
    System.out.println();
  }

  private static void printTable(Map<?, Integer> map) {
    map.entrySet().stream()
        .sorted(
            (a, b) -> {
              int count1 = a.getValue();
              int count2 = b.getValue();
              // Sorts by descending count. Stream.sorted is stable on this ordered stream, so
              // equal counts keep the map's insertion order. The counts are non-negative, so the
              // subtraction cannot overflow.
              return (count2 - count1);
            })
        .forEach(entry -> System.out.printf("%11d %s%n", entry.getValue(), entry.getKey()));
  }

  @Override
  public final void visitRecord(
      int threadId,
      long timeBegin,
      long timeEnd,
      int id,
      int flags,
      TapeValue value,
      @Nullable ObjectIdRecord thisObject,
      TapeValue[] args) {
    // A missing 'this' (a static call) counts toward the null total.
    recordNullableValue(thisObject);
    // id must have been seeded in begin as a non-field entry; the returned or thrown value and
    // each argument are then counted by kind.
    methodHits.put(id, methodHits.get(id) + 1);
    recordValue(value);
    for (TapeValue arg : args) {
      recordValue(arg);
    }
  }

  @Override
  public final void visitFieldRecord(
      int threadId,
      long timeBegin,
      long timeEnd,
      int id,
      @Nullable ObjectIdRecord thisObject,
      TapeValue value) {
    recordNullableValue(thisObject);
    // id must have been seeded in begin as a field entry; a null thisObject, as for a static
    // field, has already been counted as a null.
    fieldHits.put(id, fieldHits.get(id) + 1);
    recordValue(value);
  }

  @Override
  public final void visitEntry(long position, int entriesVisited) {
    super.visitEntry(position, entriesVisited);
    // The first entry only sets the baseline, and each later entry records the gap from the
    // previous position. Positions 0, 40 and 100 give sizes 40 and 60, so n entries give n - 1
    // sizes.
    if (lastPosition < 0) {
      lastPosition = position;
      return; // skip first event
    }
    int diff = (int) (position - lastPosition);
    lastPosition = position;
    recordSizes.add(diff);
  }

  private void recordNullableValue(@Nullable ObjectIdRecord value) {
    if (value == null) {
      nullCount++;
    } else {
      recordValue(value);
    }
  }

  private void recordValue(TapeValue value) {
    // Checks run in this order and are exclusive. A value that is none of the first three kinds
    // must be an ArrayRecord; this is checked only when assertions are enabled, and otherwise the
    // cast throws a ClassCastException.
    if (value instanceof ObjectIdRecord) {
      oidCount++;
    } else if (value instanceof ObjectRecord) {
      Object o = ((ObjectRecord) value).value;
      if (o == null) {
        nullCount++;
        return;
      }
      Class<?> klass = o.getClass();
      Integer count = classCounts.get(klass);
      if (count == null) {
        count = 0;
      }
      classCounts.put(klass, count + 1);
    } else if (value instanceof ClassRecord) {
      classValueCount++;
    } else {
      assert value instanceof ArrayRecord
          : String.format("Expected value of type TapeArray but got %s", value.getClass().getName());
      ArrayRecord array = (ArrayRecord) value;
      // Elements are counted by their own kind, nested arrays recursively, and each array adds one
      // after its elements, so an array holding two arrays counts as three arrays.
      for (TapeValue element : array.elements) {
        recordValue(element);
      }
      arrayCount++;
    }
  }
}
