package com.zalviren.cover.agent.readwrite;

import com.zalviren.cover.agent.common.AgentLogging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Runtime {

  /**
   * Recording of what's being read / written:
   *
   * <p>Each (writes,reads) pair are absent until first `startRecording` is called. After a disjoint
   * `stopRecording`, they revert to null.
   */
  private final static IdentityHashMap<Object,Object> virtualAliases = new IdentityHashMap<Object,Object>();
  private static Set<Access> reads;
  private static Set<Access> writes;
  private static List<Integer> observedIntValues;
  // Could also be a Map with counts rather than List with duplicates
  private static List<String> observedStringValues;
  private static List<java.util.regex.Pattern> observedPatternValues;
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
  // Objects known to be created during recording; reads and writes on them are skipped.
  private static IdentityHashMap<Object, Void> knownNew;
  private static ClassLoader watchedClassLoader;
  private static boolean logObservedValues = false;
  private static boolean logToStderr;

  // Not instantiable
  private Runtime() {

  }

  public static void setLogObservedValues(final boolean log) {
    logObservedValues = log;
  }

  public static ClassLoader getWatchedClassLoader() {
    return watchedClassLoader;
  }

  public static void setWatchedClassLoader(ClassLoader watchedClassLoader) {
    // The loader is logged by identity hash, since class loaders need not have a useful toString.
    tryLog("Setting watched class loader to %x\n", System.identityHashCode(watchedClassLoader));
    Runtime.watchedClassLoader = watchedClassLoader;
  }

  private static int recordingsInProgress = 0;

  /** Start recording writes of instance and static fields. */
  public static void startRecordingWrites() {
    // The counter is shared by read and write recording. Aliases are reset and the known-new map
    // is created only when the first of them starts, so objects marked new during one recording
    // stay skipped by the other.
    if (recordingsInProgress++ == 0) {
      resetRedirects();
      knownNew = new IdentityHashMap<Object, Void>();
    }
    // Only the counter nests. Each call starts a fresh write set and discards any unfinished one.
    writes = new LinkedHashSet<Access>();
    AgentLogging.trace("Starting write recording");
  }

  /**
   * Stop recording writes of instance and static fields.
   *
   * @return The new set of writes.
   */
  public static Set<Access> stopRecordingWrites() {
    Set<Access> currentWrites;
    // An unmodifiable view is returned, or null if no write recording was started.
    currentWrites = writes != null ? Collections.unmodifiableSet(writes) : null;
    writes = null;
    // knownNew is dropped only when the last recording stops. Extra stops clamp the counter at
    // zero instead of letting it go negative.
    if (--recordingsInProgress <= 0) {
      recordingsInProgress = 0;
      knownNew = null;
    }
    AgentLogging.trace(
        "Stopping write recording, write set pointer is %x", System.identityHashCode(currentWrites));
    return currentWrites;
  }

  public static class RecordedValues {

    public List<Integer> intValues;
    public List<String> stringValues;
    public List<java.util.regex.Pattern> patternValues;
    public List<Float> floatValues;
    public List<Double> doubleValues;
    public List<String> instanceOfOrCastClasses;
    public boolean arrayLengthRead;
    public boolean nullTestFound;
    public List<FailedNullCheck> failedNullChecks;
    public Set<CharSequence> regexInputValues;

    public static class FailedNullCheck {

      public String owner;
      public String member;
      // It's a field if desc == null
      public String desc;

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
        return desc == null
            ? ("Field " + owner + "." + member)
            : ("Method return " + owner + "." + member + ":" + desc);
      }
    }

    public RecordedValues(
        List<String> stringValues,
        List<java.util.regex.Pattern> patternValues,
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

    private static String listToString(List<?> list) {
      return list.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    public void print() {
      // Output is produced only when value logging is enabled. All lists are non-null when built
      // by stopRecordingValues.
      if (!logObservedValues) {
        return;
      }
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

  /**
   * The class whose values are being recorded, together with the first two parts of its package
   * name. Values found in classes whose top-two package levels don't match are skipped in
   * recording; for classes with fewer than two package levels only the class itself matches.
   */
  public static class ClassToRecord {

    public final Class<?> aClass;
    public final String package1;
    public final String package2;

    /**
     * For example, "com.example.Foo" gives package1 "com" and package2 "example". "a.Foo" gives
     * "a" and null, and "Foo" gives null for both.
     */
    public ClassToRecord(Class<?> aClass) {
      this.aClass = aClass;
      String className = aClass.getName();
      int firstDotPos = className.indexOf('.');
      if (firstDotPos == -1) {
        package1 = null;
        package2 = null;
      } else {
        package1 = className.substring(0, firstDotPos);
        int secondDotPos = className.indexOf('.', firstDotPos + 1);
        if (secondDotPos == -1) {
          package2 = null;
        } else {
          package2 = className.substring(firstDotPos + 1, secondDotPos);
        }
      }
    }
  }

  /**
   * This limit applies to ints, floats, doubles and class references. Strings, patterns, regex
   * inputs and failed null checks are unbounded.
   */
  public static final int MAX_VALUES = 50;
  public static volatile ClassToRecord recordValuesForClass;

  public static void startRecordingValues(Class<?> classToRecord) {
    // Values are only reported by instrumented code, so a class from any other loader is rejected
    // up front.
    if (!(classToRecord.getClassLoader() instanceof CodeUnderTestClassLoaderMarker)) {
      throw new RuntimeException("Value-recording will not work for class "+classToRecord.getName()+" as the read/write agent has not instrumented it. Classloader = "+(classToRecord.getClassLoader() == null ? "bootstrap" : classToRecord.getClassLoader().getClass().getName()));
    }
    // The lists are replaced together and nulled together on stop. Other methods therefore use
    // observedIntValues as the "value recording active" flag.
    recordValuesForClass = new ClassToRecord(classToRecord);
    observedIntValues = new ArrayList<>();
    observedStringValues = new ArrayList<>();
    observedPatternValues = new ArrayList<>();
    observedFloatValues = new ArrayList<>();
    observedDoubleValues = new ArrayList<>();
    instanceOfOrCastClasses = new ArrayList<>();
    // The flags are reset here rather than on stop, so their last values are what
    // stopRecordingValues returns.
    arrayLengthRead = false;
    nullTestFound = false;
    failedNullChecks = new ArrayList<>();
    observedRegexInputValues = new LinkedHashSet<>();
  }

  public static RecordedValues stopRecordingValues() {
    recordValuesForClass = null;
    // The cache is cleared after the class is dropped, so the next recording recomputes matches
    // against its own class rather than reusing a stale answer.
    cacheForShouldRecordValueFoundInClass.clear();
    List<String> immutableStringValues = Collections.unmodifiableList(observedStringValues);
    List<java.util.regex.Pattern> immutablePatternValues =
        Collections.unmodifiableList(observedPatternValues);
    List<Integer> immutableIntegerValues = Collections.unmodifiableList(observedIntValues);
    List<Float> immutableFloatValues = Collections.unmodifiableList(observedFloatValues);
    List<Double> immutableDoubleValues = Collections.unmodifiableList(observedDoubleValues);
    List<String> immutableInstanceOfOrCastClasses =
        Collections.unmodifiableList(instanceOfOrCastClasses);
    List<RecordedValues.FailedNullCheck> immutableNullChecks =
        Collections.unmodifiableList(failedNullChecks);
    Set<CharSequence> immutableRegexInputValues =
        Collections.unmodifiableSet(observedRegexInputValues);
    observedStringValues = null;
    observedPatternValues = null;
    observedIntValues = null;
    observedFloatValues = null;
    observedDoubleValues = null;
    instanceOfOrCastClasses = null;
    failedNullChecks = null;
    observedRegexInputValues = null;
    return new RecordedValues(
        immutableStringValues,
        immutablePatternValues,
        immutableIntegerValues,
        immutableFloatValues,
        immutableDoubleValues,
        immutableInstanceOfOrCastClasses,
        arrayLengthRead,
        nullTestFound,
        immutableNullChecks,
      immutableRegexInputValues);
  }

  /**
   * A cache holding a single key and its boolean result, used to avoid recomputing
   * shouldRecordValueFoundInClass for the same class repeatedly. Access is guarded by a mutex.
   */
  static class SingleRowBooleanCache<T> {

    private T key = null;

    public enum Value {
      True {
        @Override
        final boolean getBoolean() {
          return true;
        }
      },
      False {
        @Override
        final boolean getBoolean() {
          return false;
        }
      },
      Missed {
        @Override
        final boolean getBoolean() {
          // Callers must test for Missed before asking for a boolean.
          throw new IllegalArgumentException();
        }
      };

      abstract boolean getBoolean();
    }

    private Value value = Value.Missed;

    private final Object mutex = new Object();

    /**
     * There is a single row, so each add evicts the previous key. Alternating between two classes
     * misses every time.
     */
    public void add(T key, boolean value) {
      synchronized (mutex) {
        this.key = key;
        this.value = value ? Value.True : Value.False;
      }
    }

    /**
     * Keys are compared with ==, so only the identical Class object hits. A different class misses
     * even if it is equal.
     */
    public Value get(T candidateKey) {
      synchronized (mutex) {
        return candidateKey == key ? value : Value.Missed;
      }
    }

    public void clear() {
      synchronized (mutex) {
        key = null;
        value = Value.Missed;
      }
    }
  }

  static SingleRowBooleanCache<Class<?>> cacheForShouldRecordValueFoundInClass =
      new SingleRowBooleanCache<>();

  private static boolean shouldRecordValueFoundInClass(Class<?> classWhereValueIsLiteral) {
    SingleRowBooleanCache.Value cacheResult;
    // The cached answer is returned before the null check on recordValuesForClass, so correctness
    // relies on stopRecordingValues clearing the cache whenever it drops the class.
    if ((cacheResult =
            cacheForShouldRecordValueFoundInClass.get(classWhereValueIsLiteral))
        != SingleRowBooleanCache.Value.Missed) {
      return cacheResult.getBoolean();
    }
    ClassToRecord classToRecord;
    // Read the volatile field once, so a concurrent stopRecordingValues cannot null it between the
    // check and the package comparison below.
    if ((classToRecord = recordValuesForClass) == null) {
      return false;
    }
    boolean isMatchedClass;
    ClassToRecord classWhereValueIsLiteralToRecord = new ClassToRecord(classWhereValueIsLiteral);
    // A literal class with fewer than two package levels matches only the recorded class itself.
    // Otherwise both top levels must be equal; a recorded class with fewer levels has a null part,
    // so equals returns false.
    if (classWhereValueIsLiteralToRecord.package1 == null || classWhereValueIsLiteralToRecord.package2 == null) {
      isMatchedClass = classWhereValueIsLiteral == classToRecord.aClass;
    } else {
      isMatchedClass =
          classWhereValueIsLiteralToRecord.package1.equals(classToRecord.package1)
              && classWhereValueIsLiteralToRecord.package2.equals(classToRecord.package2);
    }
    cacheForShouldRecordValueFoundInClass.add(
        classWhereValueIsLiteral, isMatchedClass);
    return isMatchedClass;
  }

  private static boolean strictShouldRecordValueFoundInClass(Class<?> classWhereValueIsLiteral) {
    if (recordValuesForClass == null || classWhereValueIsLiteral != recordValuesForClass.aClass) {
      return false;
    }
    return true;
  }

  public static void recordStringValue(String stringValue, Class<?> classWhereValueIsLiteral) {
    if (observedStringValues == null
        || (!shouldRecordValueFoundInClass(classWhereValueIsLiteral))) {
      return;
    }
    // Strings are not capped at MAX_VALUES, unlike ints, floats, doubles and class references.
    observedStringValues.add(stringValue);
  }

  public static void recordPatternValue(java.util.regex.Pattern pattern) {
    if (observedPatternValues == null) {
      return;
    }
    // Patterns are neither filtered by class nor capped at MAX_VALUES.
    observedPatternValues.add(pattern);
  }

  public static void recordPatternValue(String patternString) {
    if (patternString == null) {
      return;
    }
    // An invalid pattern string makes Pattern.compile throw PatternSyntaxException to the caller.
    recordPatternValue(java.util.regex.Pattern.compile(patternString));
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
    if(what == null) {
      return;
    }
    try {
      String regex = what.pattern();
      Pattern reexposed = Pattern.compile(regex);
      Matcher matcher = reexposed.matcher(where);
      boolean result = matcher.find();
      recordRegexInputForMatches(where, result);
    } catch (Exception e) {
      // Matching failed; nothing is recorded
      return;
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

  public static void recordIntegerValue(int intValue, Class<?> classWhereValueIsLiteral) {
    // At most MAX_VALUES values are kept.
    if (observedIntValues == null
        || observedIntValues.size() >= MAX_VALUES
        || (!shouldRecordValueFoundInClass(classWhereValueIsLiteral))) {
      return;
    }
    observedIntValues.add(intValue);
  }

  public static void recordFloatValue(float floatValue, Class<?> classWhereValueIsLiteral) {
    // At most MAX_VALUES values are kept.
    if (observedFloatValues == null
        || observedFloatValues.size() >= MAX_VALUES
        || (!shouldRecordValueFoundInClass(classWhereValueIsLiteral))) {
      return;
    }
    observedFloatValues.add(floatValue);
  }

  public static void recordDoubleValue(double doubleValue, Class<?> classWhereValueIsLiteral) {
    // At most MAX_VALUES values are kept.
    if (observedDoubleValues == null
        || observedDoubleValues.size() >= MAX_VALUES
        || (!shouldRecordValueFoundInClass(classWhereValueIsLiteral))) {
      return;
    }
    observedDoubleValues.add(doubleValue);
  }

  /**
   * Record a class name referenced by an instanceof or cast, up to MAX_VALUES names.
   *
   * @param className The referenced class name.
   * @param classReferencedInClass The class containing the reference.
   */
  public static void recordClassReference(String className, Class<?> classReferencedInClass) {
    if (instanceOfOrCastClasses == null
        || (!shouldRecordValueFoundInClass(classReferencedInClass))) {
      return;
    }
    // The class filter runs before the cap. Once 50 names are held, further references are
    // dropped.
    if (instanceOfOrCastClasses.size() >= MAX_VALUES) {
      return;
    }
    instanceOfOrCastClasses.add(className);
  }

  public static void recordArrayLengthOp(Class<?> classWhereValueIsLiteral) {
    if (observedIntValues == null || (!shouldRecordValueFoundInClass(classWhereValueIsLiteral))) {
      return;
    }
    arrayLengthRead = true;
  }

  public static void recordNullTest(Class<?> classWhereValueIsLiteral) {
    // Null tests count only in the recorded class itself, not in its package neighbours. This
    // check bypasses the cache.
    if (observedIntValues == null
        || (!strictShouldRecordValueFoundInClass(classWhereValueIsLiteral))) {
      return;
    }
    nullTestFound = true;
  }

  public static void checkNotNull(
      Object value, Class<?> classWhereValueIsLiteral, String owner, String member, String desc) {
    if (value != null) {
      // Only null values are of interest.
      return;
    }
    // The presence of observedIntValues guarantees that failedNullChecks is also non-null, because
    // both are set and cleared together.
    if (observedIntValues == null || (!shouldRecordValueFoundInClass(classWhereValueIsLiteral))) {
      return;
    }
    failedNullChecks.add(new RecordedValues.FailedNullCheck(owner, member, desc));
  }

  /**
   * Record a write to a field.
   *
   * @param object The object whose field is written.
   * @param fieldName Name of field written to.
   */
  public static void recordWrite(Object object, String fieldName) {
    // Copying to a local keeps a concurrent stopRecordingWrites from nulling the set between the
    // check and the add.
    Set<Access> currentWrites = writes; // Read the field once.
    if (currentWrites != null && dontSkip(object)) {
      currentWrites.add(new Access(object, fieldName));
    }
  }

  /**
   * Record a write to an array.
   *
   * @param array The array.
   * @param index The index into the array.
   */
  public static void recordArrayWrite(Object array, int index) {
    // Stringify index in order to store as exclusively `Access`es.
    recordWrite(array, Integer.toString(index));
  }

  /** Start recording reads of instance and static fields. */
  public static void startRecordingReads() {
    if (recordingsInProgress++ == 0) {
      resetRedirects();
      knownNew = new IdentityHashMap<Object, Void>();
    }
    reads = new LinkedHashSet<Access>();
    AgentLogging.trace("Starting read recording");
  }

  /**
   * Stop recording reads of instance and static fields.
   *
   * @return The new set of reads.
   */
  public static Set<Access> stopRecordingReads() {
    Set<Access> currentReads;
    // An unmodifiable view is returned, or null if no read recording was started.
    currentReads = reads != null ? Collections.unmodifiableSet(reads) : null;
    reads = null;
    if (--recordingsInProgress <= 0) {
      recordingsInProgress = 0;
      knownNew = null;
    }
    AgentLogging.trace(
        "Stopping read recording, read set pointer is %x", System.identityHashCode(currentReads));
    return currentReads;
  }

  /**
   * Record a read of a field.
   *
   * @param object The object whose field is read.
   * @param fieldName Name of field read.
   */
  public static void recordRead(Object object, String fieldName) {
    // Copying to a local keeps a concurrent stopRecordingReads from nulling the set between the
    // check and the add.
    Set<Access> currentReads = reads; // Read the field once.
    if (currentReads != null && dontSkip(object)) {
      currentReads.add(new Access(object, fieldName));
    }
  }

  /**
   * Record a read to an array.
   *
   * @param array The array.
   * @param index The index into the array.
   */
  public static void recordArrayRead(Object array, int index) {
    // Stringify index in order to store as exclusively `Access`es.
    recordRead(array, Integer.toString(index));
  }

  private static boolean dontSkip(Object object) {
    // Matching is by identity, so an equal but distinct object is still recorded. Nothing is
    // skipped while no recording is running.
    return !(knownNew != null && knownNew.containsKey(object));
  }

  /**
   * Called to indicate a 'definitely new' instance. Reads and writes on it are then skipped while
   * recording.
   *
   * @param object Known-new object.
   */
  public static void recordNew(Object object) {
    // Copying to a local keeps a concurrent stop from nulling the map between the check and the
    // put. Objects created outside any recording are not remembered.
    IdentityHashMap<Object, Void> currentKnownNew = knownNew; // Read the field once
    if (currentKnownNew != null) {
      currentKnownNew.put(object, null);
    }
  }

  /**
   * Print a string using a format and arguments, if log to stderr was enabled.
   *
   * @param format The printf() compatible format string.
   * @param args The arguments to fit in the format.
   */
  public static void tryLog(String format, Object... args) {
    if (logToStderr) {
      System.err.printf(format, args);
    }
  }

  /**
   * Set whether to log or not.
   *
   * @param logToStderr Whether to log to stderr.
   */
  public static void setLogToStderr(boolean logToStderr) {
    Runtime.logToStderr = logToStderr;
    tryLog("Enabled logging\n");
  }

  /**
   * Collect the given alias as another placeholder for the given target, and return the alias.
   * @param alias The alias instance.
   * @param target Placeholder to stand in at the other end.
   * @return The alias that was passed in.
   */
  static <T> T recordVirtualAlias(T alias, Object target) {
    if (recordingsInProgress > 0) {
      assert virtualAliases != null : "r/w runtime - virtual aliases is null";
      // Resolving the target through existing aliases collapses chains. If b is aliased to a and c
      // is then aliased to b, c maps directly to a. getTarget returns an unaliased object itself,
      // so redirect is null only for a null target.
      Object redirect = getTarget(target);
      if (redirect != null) {
        virtualAliases.put(alias, redirect);
      }
    }
    return alias;
  }

  private static Object getTarget(Object candidate) {
    assert virtualAliases != null : "r/w runtime - virtual aliases is null";
    return virtualAliases.getOrDefault(candidate, candidate);
  }

  /**
   * Records a write to the target the given instance is aliased to, or to the instance itself.
   * @param instance The instance written to.
   */
  static void recordVirtualWrite(Object instance) {
    if (writes == null) {
      return;
    }
    // All data accesses on any alias of one target share the field name "<data>", so they collapse
    // into a single Access in the set.
    recordWrite(getTarget(instance), "<data>");
  }

  static void recordVirtualRead(Object instance) {
    if (reads == null) {
      return;
    }
    recordRead(getTarget(instance), "<data>");
  }

  /**
   * Records both non-null operands of a String.equals call.
   * @param instance The receiver of the call.
   * @param object The argument of the call.
   */
  static void onStringEquals(String instance, String object, Class<?> classWhereValueIsLiteral) {
    if (observedStringValues == null
        || (!shouldRecordValueFoundInClass(classWhereValueIsLiteral))) {
      return;
    }
    // The receiver and the argument are recorded separately, so one call can add two strings, and
    // duplicates are kept.
    if (instance != null) {
      observedStringValues.add(instance);
    }
    if (object != null) {
      observedStringValues.add(object);
    }
  }

  public static void resetRedirects() {
    virtualAliases.clear();
  }
}
