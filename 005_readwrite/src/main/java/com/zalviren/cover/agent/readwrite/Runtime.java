package com.zalviren.cover.agent.readwrite;

import com.zalviren.cover.agent.common.AgentLogging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Static class used to store and coordinate the traced values. Most of the
 * methods are called from inside of the instrumented code.
 */
@SuppressWarnings("unused") // because these methods are called from generated instrumented code
public class Runtime {
  private Runtime() {}

  /** Should the recorded value information be printed to standard error stream */
  private static boolean logObservedValues = false;

  public static void setLogObservedValues(boolean newValue) {
    logObservedValues = newValue;
  }

  private static ClassLoader watchedClassLoader;

  public static ClassLoader getWatchedClassLoader() {
    return watchedClassLoader;
  }

  public static void setWatchedClassLoader(ClassLoader loader) {
    tryLog("Setting watched class loader to %x\n", System.identityHashCode(loader));
    watchedClassLoader = loader;
  }

  private static int recordingsInProgress = 0;

  /**
   * Start recording writes. Writes are added to the written set until writes
   * are stopped recorded.
   */
  public static void startRecordingWrites() {
    // Reads and writes share one nesting counter, so aliases are reset and the new-object map is
    // created only when the first of the two starts. The write set is replaced on every start,
    // dropping any writes not yet collected.
    if (recordingsInProgress++ == 0) {
      resetRedirects();
      knownNew = new IdentityHashMap<>();
    }
    writes = new HashSet<>();
    AgentLogging.trace("Starting write recording");
  }

  /**
   * Stop recording of writes and return the set of unique field accesses
   * performed since startRecordingWrites() was called.
   *
   * @return Unique field accesses
   */
  public static Set<Access> stopRecordingWrites() {
    // Returns null if no write recording is active. The returned view is detached because writes
    // is nulled next, so later writes never reach it.
    Set<Access> result = writes != null
                         ? Collections.unmodifiableSet(writes) : null;
    writes = null;
    // Clamped at zero so an extra stop cannot drive the counter negative. New-object tracking ends
    // only when the last read or write recording stops.
    if (--recordingsInProgress <= 0) {
      recordingsInProgress = 0;
      knownNew = null;
    }
    AgentLogging.trace("Stopping write recording, write set pointer is %x",
                       System.identityHashCode(result));
    return result;
  }

  // Keeps track of objects newly created to ignore them on reads and writes
  private static IdentityHashMap<Object, Void> knownNew;

  /**
   * Snapshot of the values seen during one value recording, as returned by stopRecordingValues.
   */
  public static class RecordedValues {
    public List<Integer> intValues;
    public List<String> stringValues;
    public List<Pattern> patternValues;
    public List<Float> floatValues;
    public List<Double> doubleValues;
    public List<String> instanceOfOrCastClasses;
    // For efficiency we don't record array reads but only check if there was any:
    public boolean arrayLengthRead;
    public boolean nullTestFound;
    public List<FailedNullCheck> failedNullChecks;
    public Set<CharSequence> regexInputValues;

    /**
     * A null desc means the member is a field; otherwise it is a method whose return value was
     * null.
     */
    public static class FailedNullCheck {
      public String owner;
      public String member;
      public String desc; // Method signature description, or null

      public FailedNullCheck(String owner, String member, String desc) {
        this.owner = owner;
        this.member = member;
        this.desc = desc;
      }

      public boolean isField() {
        return desc == null;
      }

      @Override
      public String toString() {
        if (desc == null)
          return "Field " + owner + "." + member;
        else
          return "Method return " + owner + "." + member + ":" + desc;
      }
    }

    public RecordedValues(List<String> stringValues,
                          List<Pattern> patternValues,
                          List<Integer> intValues,
                          List<Float> floatValues,
                          List<Double> doubleValues,
                          List<String> instanceOfOrCastClasses,
                          boolean arrayLengthRead,
                          boolean nullTestFound,
                          List<FailedNullCheck> failedNullChecks,
                          Set<CharSequence> regexInputValues) {
      this.intValues = intValues;
      this.stringValues = stringValues;
      this.patternValues = patternValues;
      this.floatValues = floatValues;
      this.doubleValues = doubleValues;
      this.instanceOfOrCastClasses = instanceOfOrCastClasses;
      this.arrayLengthRead = arrayLengthRead;
      this.nullTestFound = nullTestFound;
      this.failedNullChecks = failedNullChecks;
      this.regexInputValues = regexInputValues;
    }

    private static String listToString(List<?> items) {
      return items.stream()
          .map(String::valueOf)
          .collect(Collectors.joining(", "));
    }

    /**
     * Prints nothing unless logObservedValues is set; every list must be non-null.
     */
    public void print() {
      if (logObservedValues) {
        if (!intValues.isEmpty()) {
          System.err.println("Encountered int values: " + listToString(intValues));
        }
        if (!patternValues.isEmpty()) {
          System.err.println("Encountered pattern values: " + listToString(patternValues));
        }
        if (!stringValues.isEmpty()) {
          System.err.println("Encountered string values: " + listToString(stringValues));
        }
        if (!floatValues.isEmpty()) {
          System.err.println("Encountered float values: " + listToString(floatValues));
        }
        if (!doubleValues.isEmpty()) {
          System.err.println("Encountered double values: " + listToString(doubleValues));
        }
        if (!instanceOfOrCastClasses.isEmpty()) {
          System.err.println("Encountered class references: " + listToString(instanceOfOrCastClasses));
        }
        if (arrayLengthRead) {
          System.err.println("Encountered an array-length read");
        }
        if (nullTestFound) {
          System.err.println("Encountered a null test");
        }
        if (!failedNullChecks.isEmpty()) {
          System.err.println("Encountered failed null checks: " + listToString(failedNullChecks));
        }
        if (!regexInputValues.isEmpty()) {
          // The set is copied into a list because listToString accepts only lists.
          System.err.println("Encountered regex input values: " + listToString(new ArrayList<>(regexInputValues)));
        }
      }
    }
  }

  /**
   * Splits off the first two package segments. For "com.example.Foo", package1 is "com" and
   * package2 is "example". For "Foo" both are null, and for "a.Foo" only package2 is null.
   */
  public static class ClassToRecord {
    public final Class<?> aClass;
    public final String package1;
    public final String package2;

    public ClassToRecord(Class<?> aClass) {
      this.aClass = aClass;
      final String name = aClass.getName();
      int firstDotPos = name.indexOf('.');
      if (firstDotPos == -1) {
        package1 = null;
        package2 = null;
        return;
      }
      package1 = name.substring(0, firstDotPos);
      int secondDotPos = name.indexOf('.', firstDotPos + 1);
      if (secondDotPos == -1) {
        package2 = null;
        return;
      }
      package2 = name.substring(firstDotPos + 1, secondDotPos);
    }
  }


  /**
   * Volatile because instrumented code reads it, possibly from threads other than the one that
   * starts and stops recording.
   */
  public static volatile ClassToRecord recordValuesForClass = null;


  private static List<Integer> observedIntValues;
  private static List<String> observedStringValues;
  private static List<Pattern> observedPatternValues;
  private static List<Float> observedFloatValues;
  private static List<Double> observedDoubleValues;
  private static List<String> instanceOfOrCastClasses;
  private static boolean arrayLengthRead;
  private static boolean nullTestFound;
  private static List<RecordedValues.FailedNullCheck> failedNullChecks;
  /**
   * Inputs seen by regex operations such as Pattern.matches, String.matches or replaceFirst /
   * replaceAll. For a match, the searched sequence is recorded on success and null otherwise. For a
   * replacement, "" is recorded when the replacement equals the original, otherwise the original
   * concatenated with the replaced string.
   */
  private static Set<CharSequence> observedRegexInputValues;

  public static void startRecordingValues(Class<?> rootClass) {
    // Only classes from a loader that marks itself with CodeUnderTestClassLoaderMarker, or whose
    // simple class name is "TransientClassLoader", carry the instrumentation calls. Any other class
    // fails fast instead of silently recording nothing.
    ClassLoader loader = rootClass.getClassLoader();
    if (!(loader instanceof CodeUnderTestClassLoaderMarker)
        && (loader == null || !loader.getClass().getSimpleName().equals("TransientClassLoader"))) {
      throw new RuntimeException("Value-recording will not work for class "
                                 + rootClass.getName()
                                 + " as the read/write agent has not instrumented it. Classloader = "
                                 + (loader == null ? "bootstrap" : loader.getClass().getName()));
    }

    // Every list and flag is reset here, so values never carry over from an earlier recording.
    recordValuesForClass = new ClassToRecord(rootClass);

    observedIntValues = new ArrayList<>();
    observedStringValues = new ArrayList<>();
    observedPatternValues = new ArrayList<>();
    observedFloatValues = new ArrayList<>();
    observedDoubleValues = new ArrayList<>();
    instanceOfOrCastClasses = new ArrayList<>();
    arrayLengthRead = false;
    nullTestFound = false;
    failedNullChecks = new ArrayList<>();
    observedRegexInputValues = new LinkedHashSet<>();
  }

  /**
   * The root class and the one-entry cache are cleared first, so a cached answer for this root
   * cannot leak into the next recording.
   */
  public static RecordedValues stopRecordingValues() {
    recordValuesForClass = null;
    cacheForShouldRecordValueFoundInClass.clear();
    List<String> strings = Collections.unmodifiableList(observedStringValues);
    List<Pattern> patterns = Collections.unmodifiableList(observedPatternValues);
    List<Integer> ints = Collections.unmodifiableList(observedIntValues);
    List<Float> floats = Collections.unmodifiableList(observedFloatValues);
    List<Double> doubles = Collections.unmodifiableList(observedDoubleValues);
    List<String> classes = Collections.unmodifiableList(instanceOfOrCastClasses);
    List<RecordedValues.FailedNullCheck> nullChecks = Collections.unmodifiableList(failedNullChecks);
    Set<CharSequence> regexInputs = Collections.unmodifiableSet(observedRegexInputValues);

    observedStringValues = null;
    observedPatternValues = null;
    observedIntValues = null;
    observedFloatValues = null;
    observedDoubleValues = null;
    instanceOfOrCastClasses = null;
    failedNullChecks = null;
    observedRegexInputValues = null;

    return new RecordedValues(strings, patterns, ints, floats, doubles, classes, arrayLengthRead,
                              nullTestFound, nullChecks, regexInputs);
  }

  /**
   * Remembers the answer for a single key, compared by reference; any other key gives Missed.
   * Calling getBoolean on Missed throws, so callers must test for Missed first.
   */
  static class SingleRowBooleanCache<T> {
    private T key = null;
    public enum Value {
      True { final boolean getBoolean() { return true; } },
      False { final boolean getBoolean() { return false; } },
      Missed { final boolean getBoolean() { throw new IllegalArgumentException(); } };
      abstract boolean getBoolean();
    };
    private Value value = Value.Missed;
    private final Object mutex = new Object();

    public void add(T key, boolean result) {
      synchronized (mutex) {
        this.key = key;
        this.value = result ? Value.True : Value.False;
      }
    }

    public Value get(T key) {
      synchronized (mutex) {
        return key == this.key ? this.value : Value.Missed;
      }
    }

    public void clear() {
      synchronized (mutex) {
        this.key = null;
        this.value = Value.Missed;
      }
    }
  }

  static SingleRowBooleanCache<Class> cacheForShouldRecordValueFoundInClass = new SingleRowBooleanCache<>();

  /**
   * The cache is consulted before the root class. This is sound only because stopRecordingValues
   * clears it. With root com.example.Foo, com.example.util.Bar matches and org.example.Bar does
   * not.
   */
  private static boolean shouldRecordValueFoundInClass(Class<?> clazz) {
    final SingleRowBooleanCache.Value lookup = cacheForShouldRecordValueFoundInClass.get(clazz);
    if (lookup != SingleRowBooleanCache.Value.Missed) {
      return lookup.getBoolean();
    }

    final ClassToRecord root = recordValuesForClass;
    if (root == null) {
      return false;
    } else {
      final ClassToRecord candidate = new ClassToRecord(clazz);
      final boolean result;
      if (candidate.package1 == null || candidate.package2 == null) {
        // If one of the packages is null, fall back to a strict check.
        result = (clazz == root.aClass);
      } else {
        // Check if the first two package segments match:
        result = candidate.package1.equals(root.package1)
            &&  candidate.package2.equals(root.package2);
      }
      // Only answers computed while a root is set are cached; the null-root case returns before
      // this.
      cacheForShouldRecordValueFoundInClass.add(clazz, result);
      return result;
    }
  }

  /**
   * Exact-class variant with no cache, used for null tests so they count only inside the root
   * class.
   */
  private static boolean strictShouldRecordValueFoundInClass(Class<?> clazz) {
    return recordValuesForClass != null && clazz == recordValuesForClass.aClass;
  }

  /**
   * Record a string value in the set of observed values
   *
   * @param value
   *          String value encountered
   */
  public static void recordStringValue(String value, Class<?> clazz) {
    if (observedStringValues == null || !shouldRecordValueFoundInClass(clazz)) {
      return;
    }
    observedStringValues.add(value);
  }

  /**
   * Record a regex value in the set of observed values
   *
   * @param pattern
   *          Regex value
   */
  public static void recordPatternValue(Pattern pattern) {
    // The string list is created and cleared together with the pattern list, so it guards both.
    // Patterns are recorded from any class, with no package filter.
    if (observedStringValues == null) {
      return;
    }
    observedPatternValues.add(pattern);
  }

  /**
   * Record a regex value in the set of observed values
   *
   * @param pattern
   *          A regular expression (just a string to compile to a Pattern)
   */
  public static void recordPatternValue(String pattern) {
    // A null pattern is ignored. The string is compiled even when no recording is active, so an
    // invalid regex throws PatternSyntaxException here.
    if (pattern != null) {
      recordPatternValue(Pattern.compile(pattern));
    }
  }

  public static void recordRegexInputForMatches(CharSequence original, boolean success) {
    if (observedRegexInputValues == null || original == null) {
      return;
    }
    // A failed match stores null, so the set holds at most one null entry no matter how many
    // matches fail.
    String value = success ? original.toString() : null;
    observedRegexInputValues.add(value);
  }

  public static void recordRegexInputForMatcher(Pattern what, CharSequence where) {
    if (what == null || observedRegexInputValues == null) {
      return;
    }
    try {
      // A fresh matcher, so the caller's matcher keeps its own state.
      Matcher matcher = what.matcher(where);
      boolean result = matcher.find();
      recordRegexInputForMatches(where, result);
    } catch (Exception e) {
      // Matching failed; nothing is recorded
    }
  }

  public static void recordRegexInputForReplace(String original, String toBeReplaced, String replacement) {
    if(observedRegexInputValues == null || original == null || toBeReplaced == null || replacement == null) {
      return;
    }
    // For example, original "ab", toBeReplaced "b" and replacement "c" records "abb". A
    // replacement equal to "ab" records "".
    String value = replacement.equals(original) ? "" : (original + toBeReplaced);
    observedRegexInputValues.add(value);
  }

  /**
   * Record an integer value in the set of observed values
   *
   * @param value
   *          value encountered
   */
  public static void recordIntegerValue(int value, Class<?> clazz) {
    if (observedIntValues == null || !shouldRecordValueFoundInClass(clazz)) {
      return;
    }
    observedIntValues.add(value);
  }

  /**
   * Record a Float value in the set of observed values
   *
   * @param value
   *          value encountered
   */
  public static void recordFloatValue(float value, Class<?> clazz) {
    if (observedFloatValues == null || !shouldRecordValueFoundInClass(clazz)) {
      return;
    }
    observedFloatValues.add(value);
  }

  /**
   * Record a Double value in the set of observed values
   *
   * @param value
   *          value encountered
   */
  public static void recordDoubleValue(double value, Class<?> clazz) {
    if (observedDoubleValues == null || !shouldRecordValueFoundInClass(clazz)) {
      return;
    }
    observedDoubleValues.add(value);
  }

  /**
   * Record a class name in the set of observed values
   *
   * @param className
   *          value encountered
   */
  public static void recordClassReference(String className, Class<?> clazz) {
    if (instanceOfOrCastClasses == null || !shouldRecordValueFoundInClass(clazz)) {
      return;
    }
    instanceOfOrCastClasses.add(className);
  }

  /** Record that an array-length operation has been performed. */
  public static void recordArrayLengthOp(Class<?> clazz) {
    // observedIntValues only marks that value recording is active; array contents are not
    // recorded.
    if (observedIntValues == null || !shouldRecordValueFoundInClass(clazz)) {
      return;
    }
    arrayLengthRead = true;
  }

  /** Record that a null test has been performed. */
  public static void recordNullTest(Class<?> clazz) {
    // Uses the strict check, unlike the other recorders.
    if (observedIntValues == null || !strictShouldRecordValueFoundInClass(clazz)) {
      return;
    }
    nullTestFound = true;
  }

  /**
   * Records a failed null check when the given value is null.
   *
   * @param output
   *          output value
   */
  public static void checkNotNull(Object output, Class<?> clazz,
                                  String owner, String member, String desc) {
    // A non-null value returns before any recording state is looked at, keeping the common path
    // cheap.
    if (output != null) {
      return;
    }
    if (observedIntValues == null || !shouldRecordValueFoundInClass(clazz)) {
      return;
    }
    failedNullChecks.add(new RecordedValues.FailedNullCheck(owner, member, desc));
  }

  /**
   * Record the instance and field names for a write access in the written set.
   *
   * @param obj
   * @param field
   */
  public static void recordWrite(Object obj, String field) {
    // The field is read once, so a stop that nulls writes between the check and the add cannot
    // cause a NullPointerException.
    Set<Access> w = writes;
    if (w != null && dontSkip(obj)) {
      w.add(new Access(obj, field));
    }
  }

  /**
   * Record an array-write to the written set.
   *
   * @param arrayObj
   * @param index
   */
  public static void recordArrayWrite(Object arrayObj, int index) {
    // The index becomes the field name; element 3 is recorded as field "3".
    recordWrite(arrayObj, Integer.toString(index));
  }
  private static Set<Access> writes;

  /**
   * Start recording reads. Reads are added to the read set until reads are
   * stopped recorded.
   */
  public static void startRecordingReads() {
    if (recordingsInProgress++ == 0) {
      resetRedirects();
      knownNew = new IdentityHashMap<>();
    }
    reads = new HashSet<>();
      AgentLogging.trace("Starting read recording");
  }

  /**
   * Stop recording of reads and return the set of unique field accesses
   * performed since startRecordingReads() was called.
   *
   * @return Unique field accesses
   */
  public static Set<Access> stopRecordingReads() {
    Set<Access> result = reads != null
                         ? Collections.unmodifiableSet(reads) : null;
    reads = null;
    if (--recordingsInProgress <= 0) {
        recordingsInProgress = 0;
        knownNew = null;
    }
    AgentLogging.trace("Stopping read recording, read set pointer is %x",
                       System.identityHashCode(result));
    return result;
  }

  /**
   * Record the instance and field names for a read access in the read set.
   *
   * @param obj
   * @param field
   */
  public static void recordRead(Object obj, String field) {
    Set<Access> r = reads;
    if (r != null && dontSkip(obj)) {
      r.add(new Access(obj, field));
    }
  }

  /**
   * Record an array-read to the read set.
   *
   * @param arrayObj
   * @param index
   */
  public static void recordArrayRead(Object arrayObj, int index) {
    recordRead(arrayObj, Integer.toString(index));
  }
  private static Set<Access> reads;

  /**
   * When no recording is active, knownNew is null and nothing is skipped.
   */
  private static boolean dontSkip(Object obj) {
    return knownNew == null || !knownNew.containsKey(obj);
  }

  /**
   * Record that an object was newly instantiated in this (recorded) execution.
   * Ignore all reads and writes performed on it.
   */
  public static void recordNew(Object obj) {
    // Objects created outside a recording are not tracked, so they are recorded like any other
    // object.
    if (knownNew != null) {
      knownNew.put(obj, null);
    }
  }

  public static void tryLog(String format, /* @Nullable */ Object ... args) {
    if(logToStderr)
      {
        System.err.printf(format, args);
      }
  }

  private static boolean logToStderr;

  public static void setLogToStderr(boolean b) {
    logToStderr = b;
    tryLog("Enabled logging\n");
  }

    // Maps virtual objects to the actual objects they stand for
    private static final IdentityHashMap<Object, Object> virtualAliases =
        new IdentityHashMap<>();

  /** Record a new virtual ==> actual alias. */
  static <T> T recordVirtualAlias(T newObj, Object original) {
    // Stores the alias only while a read or write recording is active. The original is first
    // resolved, so chains collapse: if b stands for a and c is created from b, c maps straight to
    // a. A null original yields null and stores nothing.
    if (recordingsInProgress > 0) {
      assert virtualAliases != null;
      Object actual = getTarget(original);
      if (actual != null) {
        virtualAliases.put(newObj, actual);
      }
    }
    return newObj;
  }

  /**
   * Returns the actual object for the given object - which may be itself.
   */
  private static Object getTarget(Object virtualObject) {
    assert virtualAliases != null;
    // An object with no alias is its own target.
    return virtualAliases.getOrDefault(virtualObject, virtualObject);
  }

  /** Record that this object has been initialized/updated. */
  static void recordVirtualWrite(Object obj) {
    if (writes != null) {
      Object actual = getTarget(obj);
      // "<data>" is a pseudo field name that stands for the object's whole contents, as opposed to
      // a single named field.
      recordWrite(actual, "<data>");
    }
  }

  /** Record that this object has been read. */
  static void recordVirtualRead(Object obj) {
    if (reads != null) {
      Object actual = getTarget(obj);
      recordRead(actual, "<data>");
    }
  }

  /**
   * Both operands are recorded as candidate strings; a null operand is skipped, not added.
   */
  static void onStringEquals(String strA, String strB, Class<?> clazz) {
    if (observedStringValues == null || !shouldRecordValueFoundInClass(clazz)) {
      return;
    }
    if (strA != null) {
      observedStringValues.add(strA);
    }
    if (strB != null) {
      observedStringValues.add(strB);
    }
  }

  /**
   * Called only when the first nested recording starts, so aliases made during a recording remain
   * until the next one begins.
   */
  public static void resetRedirects() {
    virtualAliases.clear();
  }
}
